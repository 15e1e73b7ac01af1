/*
 * Renders pages of an open PDFBox document onto surfaces supplied by the caller. renderPage asks
 * pageSize for the page's crop-box dimensions, swapped when the page is turned sideways. It lets
 * target supply a surface of that size or decline with null, applies the surface matrix to a
 * canvas and draws the page at scale 1. close releases the document.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer

internal class PdfPageProvider(
    private val document: PDDocument
) : PageSource {
    private val renderer = PDFRenderer(document)
    override val pageCount: Int = document.numberOfPages

    override fun renderPage(
        index: Int,
        print: Boolean,
        target: (pageWidth: Float, pageHeight: Float) -> RenderSurface?
    ): Boolean {
        val (pageWidth, pageHeight) = pageSize(index)
        // When target returns null, nothing is drawn and false is returned.
        val surface = target(pageWidth, pageHeight) ?: return false
        val canvas = Canvas(surface.bitmap).apply {
            concat(surface.matrix)
        }
        renderer.renderPageToGraphics(
            index,
            // pdfbox-android clears the page with this paint's colour.
            Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE },
            canvas,
            1f,
            1f
        )
        return true
    }

    override fun pageSize(index: Int): Pair<Float, Float> {
        val page = document.getPage(index)
        val cropBox = page.cropBox
        // Reducing the rotation to 0..179 treats 90, 270 and negative values alike: -90 % 360 =
        // -90, plus 360 is 270, and 270 % 180 = 90, so width and height swap.
        val normalizedRotation = ((page.rotation % 360) + 360) % 180
        return if (normalizedRotation == 90) {
            cropBox.height to cropBox.width
        } else {
            cropBox.width to cropBox.height
        }
    }

    override fun close() {
        // Failures while closing are ignored.
        runCatching { document.close() }
    }
}

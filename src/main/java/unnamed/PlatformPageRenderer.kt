/*
 * Implements PageSource on the platform PdfRenderer. The renderer is opened once, at construction,
 * and each call opens one page and closes it again before returning.
 */
package unnamed

import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor

/**
 * Pages through Android's own [PdfRenderer]. A password needs Android 15; before that a protected
 * document throws [SecurityException], and the caller unlocks it with PDFBox instead.
 */
class PlatformPageRenderer(descriptor: ParcelFileDescriptor, password: String?) : PageSource {

    /**
     * With a password on an older SDK, construction itself throws, so the caller has to catch it.
     */
    private val renderer: PdfRenderer = when {
        password == null -> PdfRenderer(descriptor)
        Build.VERSION.SDK_INT >= 35 -> PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
        else -> throw SecurityException("The platform renderer cannot take a password here.")
    }

    override val pageCount: Int get() = renderer.pageCount

    /**
     * target gets the page size and returns the surface to draw on. A null surface skips drawing
     * and yields false.
     */
    override fun renderPage(index: Int, print: Boolean, target: (pageWidth: Float, pageHeight: Float) -> RenderSurface?): Boolean =
        renderer.openPage(index).use { page ->
            val surface = target(page.width.toFloat(), page.height.toFloat()) ?: return false
            // The print flag selects the renderer's print mode instead of its display mode.
            val mode = if (print) PdfRenderer.Page.RENDER_MODE_FOR_PRINT else PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
            page.render(surface.bitmap, null, surface.matrix, mode)
            true
        }

    override fun pageSize(index: Int): Pair<Float, Float> =
        renderer.openPage(index).use { it.width.toFloat() to it.height.toFloat() }

    override fun close() {
        // Errors on close are swallowed.
        runCatching { renderer.close() }
    }
}

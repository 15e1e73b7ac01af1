/*
 * Stamps the same semi-transparent grey text, rotated 45 degrees, onto every page of the PDF at
 * uri. It saves the result to outputUri and returns the page count in a Result. Blank text or any
 * exception while opening, drawing or saving becomes a failed Result.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun watermarkPdf(
    text: String,
    context: Context,
    uri: Uri,
    outputUri: Uri,
    fontSize: Float
) = runCatching {
    require(text.isNotBlank()) { "Enter watermark text." }
    PdfTools.openDocument(context, uri).use { document ->
        val numberOfPages = document.numberOfPages
        val font = PDType1Font.HELVETICA_BOLD

        // Cancellation is checked before each page, and the resulting exception is captured by
        // runCatching like any other.
        repeat(numberOfPages) { index ->
            coroutineContext.ensureActive()

            val page = document.getPage(index)
            val box = page.mediaBox
            // APPEND keeps the existing page content underneath; the two flags are PDFBox's
            // compress and resetContext.
            PDPageContentStream(
                document,
                page,
                PDPageContentStream.AppendMode.APPEND,
                true,
                true
            ).use { stream ->
                val state = PDExtendedGraphicsState().apply {
                    nonStrokingAlphaConstant = 0.28f
                    strokingAlphaConstant = 0.28f
                }
                stream.setGraphicsStateParameters(state)
                stream.setNonStrokingColor(120, 120, 120)
                stream.beginText()
                stream.setFont(font, fontSize)

                // Font widths are in thousandths of the font size, so a width of 5000 at size 20
                // gives 100 points.
                val textWidth = font.getStringWidth(text) / 1000f * fontSize
                val x = box.width / 2f - textWidth / 2f
                val y = box.height / 2f
                stream.setTextMatrix(
                    PdfTools.textMatrix(
                        angleRadians = Math.toRadians(45.0),
                        x = x,
                        y = y
                    )
                )
                stream.showText(text)
                stream.endText()
            }
        }

        PdfTools.saveDocument(context, document, outputUri)
        document.numberOfPages
    }
}

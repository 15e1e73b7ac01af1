/*
 * Builds a PDF from a list of image URIs, one page per image that decodes, then writes it to the
 * output URI and returns the page count. Each image is decoded, re-encoded as JPEG and drawn to
 * fill its page, and its bitmap is recycled before progress is reported.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/** Each image becomes one PDF page sized to its pixels. Images that can't be decoded are skipped. */
suspend fun imagesToPdf(
    imageUris: List<Uri>,
    context: Context,
    output: Uri,
    onProgress: (done: Int, total: Int) -> Unit,
): Result<Int> = runCatching {
    if (imageUris.isEmpty()) throw IllegalArgumentException("Pick at least one image.")
    PDDocument().use { doc ->
        imageUris.forEachIndexed { i, uri ->
            coroutineContext.ensureActive()
            // An image that fails to decode skips the rest of this pass, including the progress
            // call, so the reported done count can jump.
            val bitmap = BitmapLoader.decodeBitmap(context, uri) ?: return@forEachIndexed
            val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
            doc.addPage(page)
            val pdImage = JPEGFactory.createFromImage(doc, bitmap, 0.85f)
            PDPageContentStream(doc, page).use { cs ->
                cs.drawImage(pdImage, 0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            }
            // Recycling runs only after the JPEG has been built and drawn, which frees each
            // image's pixels before the next one loads.
            bitmap.recycle()
            onProgress(i + 1, imageUris.size)
        }
        if (doc.numberOfPages <= 0) throw IllegalArgumentException("Couldn't read those images.")
        PdfTools.saveDocument(context, doc, output)
        doc.numberOfPages
    }
}

package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.rendering.PDFRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * OCR over a PDF: each page is rendered at 2x (144 dpi), its text recognized on-device, and the
 * text of all pages written to [output] as plain text. Returns the number of pages read.
 */
object PdfOcrEngine {
    suspend fun runOcr(
        context: Context,
        input: Uri,
        output: Uri,
        onProgress: (page: Int, total: Int) -> Unit,
        onStatus: (String) -> Unit,
    ): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val text = StringBuilder()
            val total = PdfTools.loadDocument(context, input).use { doc ->
                val renderer = PDFRenderer(doc)
                val total = doc.numberOfPages
                for (i in 0 until total) {
                    coroutineContext.ensureActive()
                    val bitmap = renderer.renderImage(i, 2f)
                    val pageText = try { OcrTextRecognizer.recognize(bitmap) } finally { bitmap.recycle() }
                    if (text.isNotEmpty()) text.append("\n\n")
                    text.append(pageText.trim())
                    onProgress(i + 1, total)
                    onStatus(text.toString())
                }
                total
            }
            context.contentResolver.openOutputStream(output)?.use { it.write(text.toString().toByteArray()) }
                ?: error("Can't write the text file.")
            total
        }
    }
}

package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import java.io.InputStream

/**
 * Merge full PDFs in the supplied order. Input streams stay open until the merged output has been
 * written; they are always closed afterwards. Returns the page count of the output.
 */
suspend fun mergePdf(uris: List<Uri>, context: Context, output: Uri): Result<Int> {
    // Declared outside the try so the finally block closes every stream opened, even if a later
    // step throws.
    val sources = ArrayList<InputStream>()
    return runCatching {
        try {
            if (uris.isEmpty()) throw IllegalArgumentException("Pick at least one PDF.")
            val merger = PDFMergerUtility()
            uris.forEach { uri ->
                context.contentResolver.openInputStream(uri)?.let { input ->
                    sources += input
                    merger.addSource(input)
                }
            }
            context.contentResolver.openOutputStream(output).use { stream ->
                if (stream == null) throw IllegalStateException("Can't write the output PDF.")
                merger.destinationStream = stream
                merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly())
            }
        } finally {
            // Errors while closing are ignored.
            sources.forEach { runCatching { it.close() } }
        }
        // Runs after the output stream is closed so the written file is read back; a failure here
        // fails the whole result.
        PdfTools.countPages(context, output)
    }
}

/*
 * Splits a PDF into consecutive files of a fixed page count in an output tree and returns how many
 * files were written. One cursor walks the source across all chunks. Each chunk goes into its own
 * new document, which is closed after it is saved. Failures come back as a failed Result, but
 * cancellation is rethrown.
 */
package unnamed

import unnamed.PdfTools.loadDocument
import unnamed.PdfTools.saveDocument
import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CoroutineScope.splitPdfCoroutine(
    pagesPerChunk: Int,
    context: Context,
    inputUri: Uri,
    onProgress: (Int, Int) -> Unit,
    baseName: String,
    outputTreeUri: Uri
): Result<Int> = runCatching {
    // The chunk size is at least 1, so 0 or a negative value gives single-page parts.
    val chunk = pagesPerChunk.coerceAtLeast(1)
    var parts = 0
    loadDocument(context, inputUri).use { doc ->
        val total = doc.numberOfPages
        var cursor = 0
        while (cursor < total) {
            coroutineContext.ensureActive()
            // For 10 pages in chunks of 4, the ranges are 0-4, 4-8 and 8-10, which makes three
            // parts.
            val end = minOf(cursor + chunk, total)
            PDDocument().use { part ->
                while (cursor < end) {
                    part.importPage(doc.getPage(cursor))
                    cursor++
                }
                // The count is raised before naming, so the files start at part01.
                parts++
                val fileName = "%s_part%02d.pdf".format(baseName, parts)
                val uri = PdfTools.createDocument(
                    context, outputTreeUri, fileName, "application/pdf"
                ) ?: error("Can't create output file.")
                // A missing output stream fails the whole split instead of skipping the part.
                context.contentResolver.openOutputStream(uri)?.use { os ->
                    part.save(os)
                } ?: error("Can't write the output PDF.")
            }
            onProgress(end, total)
        }
    }
    // An empty source yields 0 parts and writes no files.
    parts
}.onFailure { if (it is CancellationException) throw it }

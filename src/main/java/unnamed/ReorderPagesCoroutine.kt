/*
 * Builds a new document from the listed zero-based page indices in list order, saves it to the
 * output and returns its page count.
 */
package unnamed

import unnamed.PdfTools.loadDocument
import unnamed.PdfTools.saveDocument
import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reorderPagesCoroutine(
    context: Context,
    inputUri: Uri,
    outputUri: Uri,
    pageOrder: List<Int>
): Result<Int> = runCatching {
    loadDocument(context, inputUri).use { src ->
        PDDocument().use { dst ->
            for (index in pageOrder.filter { it in 0 until src.numberOfPages }) {
                dst.importPage(src.getPage(index))
            }
            if (dst.numberOfPages <= 0) throw IllegalArgumentException("No valid page order.")
            saveDocument(context, dst, outputUri)
            dst.numberOfPages
        }
    }
}

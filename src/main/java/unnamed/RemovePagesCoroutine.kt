/*
 * Copies every page whose zero-based index is not in the removal set into a new document, saves
 * that document and returns the number of pages kept.
 */
package unnamed

import unnamed.PdfTools.loadDocument
import unnamed.PdfTools.saveDocument
import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removePagesCoroutine(
    context: Context,
    inputUri: Uri,
    outputUri: Uri,
    pagesToRemove: Set<Int>
): Result<Int> = runCatching {
    loadDocument(context, inputUri).use { src ->
        PDDocument().use { dst ->
            for (index in (0 until src.numberOfPages).filter { it !in pagesToRemove }) {
                dst.importPage(src.getPage(index))
            }
            // This check runs before saving, so nothing is written. Removing {0, 1, 2} from three
            // pages fails here, while indices past the end are simply ignored.
            if (dst.numberOfPages <= 0) throw IllegalArgumentException("That would remove every page.")
            saveDocument(context, dst, outputUri)
            dst.numberOfPages
        }
    }
}

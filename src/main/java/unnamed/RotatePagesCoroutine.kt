/*
 * Adds a rotation to the selected pages of the loaded document in place, saves the document to the
 * output and returns its total page count, not the number of pages rotated.
 */
package unnamed

import unnamed.PdfTools.loadDocument
import unnamed.PdfTools.saveDocument
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.rotatePagesCoroutine(
    context: Context,
    inputUri: Uri,
    pagesToRotate: Set<Int>?,
    degrees: Int,
    outputUri: Uri
): Result<Int> = runCatching {
    loadDocument(context, inputUri).use { doc ->
        for (index in 0 until doc.numberOfPages) {
            // A null set selects every page.
            if (pagesToRotate == null || index in pagesToRotate) {
                val page = doc.getPage(index)
                // The sum wraps past a full turn, so 270 plus 180 gives 90.
                page.rotation = (page.rotation + degrees) % 360
            }
        }
        saveDocument(context, doc, outputUri)
        doc.numberOfPages
    }
}

/*
 * Counts a PDF's pages and stores the result in target.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

suspend fun PdfSplitPickTask(
    context: android.content.Context,
    uri: android.net.Uri,
    target: MutableIntState
) {
    val count = PdfTools.countPages(context, uri)
    target.intValue = count
}

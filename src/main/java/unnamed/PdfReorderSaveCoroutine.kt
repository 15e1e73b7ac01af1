/*
 * Parses the typed page order against the stored page count, writes the source PDF's pages in that
 * order to a second destination, and reports the saved count or the error message.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Saves the PDF with its pages in the entered order. */
internal suspend fun pdfReorderSave(
    context: Context,
    uri: Uri,
    otherUri: Uri,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    orderText: MutableState<String>,
    pageCount: MutableIntState,
) {
    busy.value = true
    val order = parsePageSelection(orderText.value, pageCount.intValue)
    val result = PdfTools.reorderPages(context, uri, otherUri, order)
    busy.value = false
    onResult(result.fold({ "Saved $it pages" }, { it.message ?: "Failed" }))
}

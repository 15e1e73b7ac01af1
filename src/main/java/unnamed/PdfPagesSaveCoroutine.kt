/*
 * Parses the typed selection against the stored page count, writes those pages from the source PDF
 * to a second destination, and reports the saved count or the error message.
 */
package unnamed

import androidx.compose.runtime.MutableIntState
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Saves the pages selected in the PDF pages tool. */
internal suspend fun pdfPagesSave(
    asSet: Boolean,
    context: Context,
    uri: Uri,
    otherUri: Uri,
    onResult: (String) -> Unit,
    busy: MutableState<Boolean>,
    pagesText: MutableState<String>,
    pageCount: MutableIntState,
) {
    busy.value = true
    val pages = parsePageSelection(pagesText.value, pageCount.intValue)
    // With asSet, duplicates collapse, e.g. 1, 2, 2 becomes {1, 2}; the list path passes the pages
    // exactly as parsed.
    val result =
        if (asSet) PdfTools.savePageSet(context, uri, otherUri, pages.toSet())
        else PdfTools.savePageList(context, uri, otherUri, pages)
    busy.value = false
    onResult(result.fold({ "Saved $it pages" }, { it.message ?: "Failed" }))
}

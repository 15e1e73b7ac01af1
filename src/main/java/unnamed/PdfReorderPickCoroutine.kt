package unnamed

import androidx.compose.runtime.MutableIntState
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Reads how many pages the PDF has so the new order can reference them. */
internal suspend fun pdfReorderPick(
    context: Context,
    uri: Uri,
    pageCount: MutableIntState,
    orderText: MutableState<String>,
) {
    pageCount.intValue = PdfTools.getPageCount(context, uri)
    // Fills the field with every page in order, e.g. 4 pages gives "1, 2, 3, 4"; 0 pages gives "".
    orderText.value = (1..pageCount.intValue).joinToString(", ")
}

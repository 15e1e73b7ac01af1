package unnamed

import androidx.compose.runtime.MutableIntState
import android.content.Context
import android.net.Uri

/** Reads the page count of [uri] into [target] after a PDF is picked. */
internal suspend fun pdfPagesPick(
    context: Context,
    uri: Uri,
    target: MutableIntState,
) {
    // Only the count is read here; no flag or result message is touched.
    target.intValue = PdfTools.getPageCount(context, uri)
}

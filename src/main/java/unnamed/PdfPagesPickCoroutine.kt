package unnamed

import android.content.Context
import android.net.Uri

/** Reads the page count of [uri] into [target] after a PDF is picked. */
internal suspend fun pdfPagesPick(
    context: Context,
    uri: Uri,
    target: CountHolder,
) {
    // Only the count is read here; no flag or result message is touched.
    target.setPageCountTo(PdfTools.getPageCount(context, uri))
}

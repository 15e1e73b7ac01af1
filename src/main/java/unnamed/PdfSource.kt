/*
 * A PDF under a source id, with its uri, name, page count and passage count.
 */
package unnamed

import android.net.Uri

data class PdfSource(
    val sourceId: String,
    val uri: Uri,
    val displayName: String,
    val pageCount: Int,
    val passageCount: Int,
)

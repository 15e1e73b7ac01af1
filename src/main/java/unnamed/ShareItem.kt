package unnamed

import android.net.Uri

/** One thing shared to the app: a file behind a URI, or plain text saved as a .txt file. */
sealed interface ShareItem {
    val name: String

    /** Size in bytes, or -1 when unknown. */
    val size: Long
    val mimeType: String?

    data class UriItem(
        val uri: Uri,
        override val name: String,
        override val size: Long,
        override val mimeType: String?,
    ) : ShareItem

    data class TextItem(val text: String, override val name: String) : ShareItem {
        override val size: Long get() = text.toByteArray(Charsets.UTF_8).size.toLong()
        override val mimeType: String get() = "text/plain"
    }
}

package unnamed

import android.net.Uri

/** Routes of the screens that act on one file, for callers that navigate by route string. */
object Routes {
    /** The text editor on [path] (Recents' "Edit as text"). */
    fun editor(path: String): String = "viewer_text/" + Uri.encode(path)

    /** The metadata inspector on [path]. */
    fun metadata(path: String): String = "metadata_inspector?path=" + Uri.encode(path)

    /** The encryptor with [path] picked. */
    fun encrypt(path: String): String = "encryptor?path=" + Uri.encode(path)
}

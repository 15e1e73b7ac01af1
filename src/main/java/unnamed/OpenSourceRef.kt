package unnamed

import android.content.Context
import android.net.Uri

/** Function reference to [openSource] bound to a context. */
internal class OpenSourceRef(private val context: Context) : (Uri) -> Unit {
    /**
     * Holds the context, so callers only need to supply the Uri.
     */
    override fun invoke(uri: Uri) = openSource(context, uri)
}

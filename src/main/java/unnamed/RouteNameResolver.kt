package unnamed

import android.net.Uri
import android.os.Environment
import java.io.File

/** Builds the nav-graph routes that carry a path, and the names shown for paths. */
object RouteNameResolver {
    const val BROWSE_PREFIX = "browse"
    const val BROWSE_ROUTE = "browse?path={path}"
    const val AUDIO_VIEWER_ROUTE = "viewer_audio/{path}"

    fun browse(path: String): String = "browse?path=" + Uri.encode(path)

    fun audioViewer(path: String): String = "viewer_audio/" + Uri.encode(path)

    /** A path as users see it: the primary storage root shows as "Internal storage". */
    fun displayPath(path: String): String {
        val root = Environment.getExternalStorageDirectory().path
        return if (path == root || path.startsWith("$root/")) "Internal storage" + path.removePrefix(root) else path
    }

    fun displayName(path: String): String = File(path).name.ifEmpty { displayPath(path) }
}

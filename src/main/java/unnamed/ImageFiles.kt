package unnamed

import android.net.Uri

/**
 * Images of a rendered document are not inlined: each is referenced by an address on the
 * document host, which the page's Content-Security-Policy allows (`img-src`) and the viewer's
 * WebView serves from the package (see [partPath]).
 */
object ImageFiles {
    const val HOST = "office.viewer.example"
    const val BASE_URL = "https://$HOST/"

    /** The address under which the viewer serves the package part [path]. */
    fun dataUri(path: String): String = BASE_URL + path.split('/').joinToString("/") { Uri.encode(it) }

    /** The package part an address of [dataUri] stands for, or null for any other address. */
    fun partPath(url: Uri): String? {
        if (url.scheme != "https" || url.host != HOST) return null
        return url.path?.trimStart('/')?.takeIf { it.isNotEmpty() }
    }
}

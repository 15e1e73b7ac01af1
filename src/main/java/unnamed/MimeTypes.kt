package unnamed

import android.webkit.MimeTypeMap

/**
 * Returns null when the platform has no type for the extension.
 */
fun getMimeType(extension: String?): String? {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
}

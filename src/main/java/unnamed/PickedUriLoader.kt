/*
 * Does the same lookup as PickedFileLoader: builds PickedFile details for a URI through
 * resolveFileInfo.
 */
package unnamed

import android.content.Context
import android.net.Uri

class PickedUriLoader(
    private val uri: Uri,
    private val context: Context,
) {
    fun load(): PickedFile = resolveFileInfo(context, uri)
}

/*
 * Deletes the content at a URI through the resolver and returns the number of rows deleted.
 */
package unnamed

import android.content.Context
import android.net.Uri

class DeleteUriSuspend(
    private val context: Context,
    private val uri: Uri,
) {
    fun run(): Int = context.contentResolver.delete(uri, null, null)
}

/*
 * Builds a suspend block that returns path.siblingVideoPaths(), or an empty list for a null path.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal fun folderVideosCoroutine(path: String?): suspend CoroutineScope.() -> List<String> = {
    path?.siblingVideoPaths() ?: emptyList()
}

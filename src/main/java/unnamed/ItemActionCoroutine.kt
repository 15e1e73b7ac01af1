/*
 * Suspend lambda object that passes the item's path to the container's item marker; the scope is
 * ignored.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ItemActionCoroutine(
    private val container: AppContainer,
    private val item: FileItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.itemMarker.mark(item.path)
    }
}

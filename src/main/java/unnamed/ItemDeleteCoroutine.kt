/*
 * Suspend lambda object that registers the item's path with the container's item registry,
 * ignoring its scope argument.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ItemDeleteCoroutine(
    private val container: AppContainer,
    private val item: FileItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.itemRegistry.register(item.path)
    }
}

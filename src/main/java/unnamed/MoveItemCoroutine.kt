/*
 * Suspend lambda object that adds the item to the container's entry store; scope ignored.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class MoveItemCoroutine(
    private val container: AppContainer,
    private val item: FileItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.entryStore.add(item)
    }
}

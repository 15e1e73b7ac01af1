/*
 * Suspend lambda object that hands the item's path to the container's item tracker; scope unused.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class RenameItemCoroutine(
    private val container: AppContainer,
    private val item: FileItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.itemTracker.track(item.path)
    }
}

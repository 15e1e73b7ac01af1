package unnamed

import kotlinx.coroutines.CoroutineScope

/**
 * Toggles a selection; allStored is fixed when this is built and is not checked again at run time.
 */
class ApplySelectionCoroutine(
    private val allStored: Boolean,
    private val container: AppContainer,
    private val paths: List<String>,
    private val items: List<FileItem>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Removes the paths when all of them are stored already, otherwise stores the items.
        if (allStored) {
            container.entryStore.removeAll(paths)
        } else {
            container.entryStore.addAll(items)
        }
    }
}

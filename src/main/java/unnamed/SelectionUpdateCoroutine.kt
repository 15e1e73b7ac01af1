/*
 * Suspend lambda object that removes one entry's path from the entry store through a one-element
 * removeAll.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class SelectionUpdateCoroutine(
    private val container: AppContainer,
    private val entry: StoredEntry,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.entryStore.removeAll(listOf(entry.path))
    }
}

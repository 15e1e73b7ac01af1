package unnamed

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class BuildItemListCoroutine(
    private val entries: State<List<StoredEntry>>,
    private val loadedItems: Map<String, FileItem>,
    private val container: AppContainer,
) : suspend (CoroutineScope) -> List<EntryRow> {
    /**
     * Keeps the order and size of the stored entries; repository lookups run one at a time.
     */
    override suspend fun invoke(p1: CoroutineScope): List<EntryRow> {
        // Falls back to the repository for entries whose item is not loaded yet.
        return entries.value.map { entry ->
            EntryRow(entry, loadedItems[entry.path] ?: container.fileRepository.getItem(entry.path))
        }
    }
}

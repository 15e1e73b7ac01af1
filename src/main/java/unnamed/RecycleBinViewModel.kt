/*
 * Exposes the recycle bin's items, loading flag, preview links and delete progress as state flows
 * for the UI, backed by RecycleBinRepository. On creation it purges items older than the
 * configured day count, then loads the bin. Each action runs in viewModelScope, reports a result
 * text through the caller's onMessage callback, and ends with reload, which refreshes items and
 * links together. A non-null progress value marks a purge in flight and blocks a second one.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/** Holds the trashed items and the bin actions (restore / delete). */
class RecycleBinViewModel(
    private val repo: RecycleBinRepository,
    private val settings: SettingsRepository,
    private val storage: StorageRepository,
    private val linkProvider: PreviewLinkProvider,
) : ViewModel() {

    private val _items = MutableStateFlow<List<TrashedItem>>(emptyList())
    val items: StateFlow<List<TrashedItem>> = _items.asStateFlow()

    /**
     * Starts true so the UI shows loading until the first reload completes.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _previewLinks = MutableStateFlow<Map<String, FileEntry>>(emptyMap())
    val previewLinks: StateFlow<Map<String, FileEntry>> = _previewLinks.asStateFlow()

    private val _progress = MutableStateFlow<RecycleBinProgress?>(null)
    /** live progress while deleting; null when idle. */
    val progress: StateFlow<RecycleBinProgress?> = _progress.asStateFlow()

    fun deleteForever(id: String, onMessage: (String) -> Unit) = purge(listOf(id), onMessage)
    fun emptyBin(onMessage: (String) -> Unit) = purge(null, onMessage)


    // Purges anything that's been sitting beyond the configured recycle-bin
    // retention, then loads the bin.
    init {
        // Purging runs before reload, so expired items never appear in the first list.
        viewModelScope.launch {
            val days = settings.settingsFlow.first().recyclePurgeDays
            repo.purgeOlderThan(days)
            reload()
        }
    }

    /** Permanently delete these bin items (null => the whole bin), with live progress. */
    fun purge(ids: List<String>?, onMessage: (String) -> Unit) {
        // A purge already in progress makes new purge calls return without doing anything.
        if (_progress.value != null) return
        // A null ids selects every current item; ids not present in the loaded list are ignored.
        val targets = _items.value.filter { ids == null || it.id in ids }
        if (targets.isEmpty()) return
        // Progress is seeded at item 1 of N, fraction 0, so the UI reacts before the repository's
        // first callback.
        _progress.value = RecycleBinProgress(1, targets.size, targets.first().name, 0f)
        viewModelScope.launch {
            val summary = repo.deleteWithProgress(ids) { p -> _progress.value = p }
            summary.onSuccess { s ->
                val remaining = repo.list().map { it.id }.toSet()
                // Only items missing from the repository after deletion count as removed; failed
                // ones keep their cached paths.
                val removedOriginals = targets.filter { it.id !in remaining }.map { it.originalPath }
                storage.invalidatePaths(removedOriginals)
                // For example, deleted 0 and failed 2 gives the first text; deleted 3 and failed 1
                // gives the second.
                val msg = when {
                    s.failed > 0 && s.deleted == 0 -> "Couldn't delete that. It's still in the bin."
                    s.failed > 0 -> "Deleted ${s.deleted} for good · ${s.failed} couldn't be deleted and are still in the bin"
                    ids != null -> "Deleted for good"
                    s.deleted == 1 -> "Recycle bin cleared · 1 item deleted for good"
                    else -> "Recycle bin cleared · ${s.deleted} items deleted for good"
                }
                onMessage(msg)
            }
            summary.onFailure { onMessage(it.message ?: "Couldn't empty the recycle bin") }
            // Cleared on both success and failure, which allows the next purge.
            _progress.value = null
            reload()
        }
    }

    fun reload() {
        viewModelScope.launch {
            _loading.value = true
            val loaded = repo.list()
            val links = withContext(Dispatchers.IO) {
                // A failing link lookup yields an empty map, so the item list still loads.
                runCatching { linkProvider.resolveLinks(loaded) }.getOrDefault(emptyMap())
            }
            _previewLinks.value = links
            _items.value = loaded
            _loading.value = false
        }
    }

    fun restore(id: String, onMessage: (String) -> Unit) {
        // The path is read before launching, since reload inside the coroutine replaces the items.
        val originalPath = _items.value.firstOrNull { it.id == id }?.originalPath
        viewModelScope.launch {
            repo.restore(id)
                .onSuccess {
                    originalPath?.let { File(it).parent?.let(storage::invalidatePath) }
                    onMessage("Restored")
                    reload()
                }
                .onFailure { onMessage(it.message ?: "Couldn't restore") }
        }
    }
}

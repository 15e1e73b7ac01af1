/*
 * Drives the recent-files screen. It holds a RecentsUiState in a state flow, fills it from the
 * storage repository's recent list of up to 100 entries, and tracks which entry ids are selected.
 * Both reload and pull-to-refresh prune the selection to ids that survived the fetch. Deletion
 * runs in viewModelScope and goes either to the recycle bin or to permanent delete, depending on
 * the cached setting; it publishes a separate progress flow while it runs and reports a message
 * through the caller's callback. Cut and copy only hand the paths to the clipboard and clear the
 * selection.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecentsViewModel(
    private val storage: StorageRepository,
    private val archiveExtractor: ArchiveExtractor,
    private val clipboard: Clipboard,
    private val recycleBin: RecycleBinRepository,
    private val fileOps: FileOperations,
    private val settings: SettingsRepository
) : ViewModel() {
    /**
     * Every change goes through update, which applies the read-modify-write atomically when
     * coroutines write concurrently.
     */
    private val _state = MutableStateFlow(RecentsUiState())
    val state = _state.asStateFlow()

    private var deleteJob: Job? = null
    /**
     * Null means no delete is running; it is set before the delete coroutine starts.
     */
    private val _deleteProgress = MutableStateFlow<DeleteProgress?>(null)
    val deleteProgress = _deleteProgress.asStateFlow()

    init {
        // Show the last cached recents right away, before the first reload.
        storage.getRecentFiles()?.let { cache ->
            _state.value = RecentsUiState(loading = false, items = cache.take(100))
        }
        // If the cache already filled the list, the first reload skips the loading indicator.
        reload(silent = _state.value.items.isNotEmpty())
    }

    fun reload(silent: Boolean) {
        viewModelScope.launch {
            // The loading flag is raised only for a non-silent reload with nothing on screen;
            // existing items otherwise stay visible while fetching.
            if (!silent && _state.value.items.isEmpty()) _state.update { it.copy(loading = true) }
            val items = storage.recentFiles(limit = 100)
            // Selected ids missing from the new list are dropped. For example, selected {a,b} with
            // new ids {a,c} leaves {a}.
            val alive = items.map { it.id }.toHashSet()
            _state.update {
                it.copy(
                    loading = false,
                    items = items,
                    selected = it.selected.intersect(alive)
                )
            }
        }
    }

    fun pullRefresh() {
        // A second pull is ignored while one is still running.
        if (_state.value.refreshing) return
        _state.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            try {
                val items = storage.recentFiles(limit = 100)
                val alive = items.map { it.id }.toHashSet()
                _state.update {
                    it.copy(
                        items = items,
                        loading = false,
                        selected = it.selected.intersect(alive)
                    )
                }
            } finally {
                // This runs even when the fetch throws or the scope is cancelled, so the
                // refreshing flag cannot stay set.
                _state.update { it.copy(refreshing = false) }
            }
        }
    }

    fun toggleSelection(id: String) {
        _state.update { current ->
            val next = current.selected.toMutableSet()
            // add returns false when the id was already selected, which turns the call into a
            // removal.
            if (!next.add(id)) next.remove(id)
            current.copy(selected = next)
        }
    }

    fun clearSelection() = _state.update { it.copy(selected = emptySet()) }

    fun selectAll() = _state.update { it.copy(selected = it.items.map { e -> e.id }.toSet()) }

    /**
     * Example: items a,b,c with a selected gives {b,c}. Selected ids that are not among the items
     * drop out.
     */
    fun invertSelection() = _state.update { it.copy(selected = it.items.map { e -> e.id }.toSet() - it.selected) }

    fun deletePaths(paths: List<String>, onResult: (String) -> Unit) {
        if (paths.isEmpty()) return
        // The setting is read once before launching, so the branch taken and the reported message
        // agree.
        val toRecycleBin = settings.cachedSettings.recycleEnabled
        _deleteProgress.value = DeleteProgress(toRecycleBin, paths.size)
        deleteJob = viewModelScope.launch {
            try {
                val deleted = if (toRecycleBin) {
                    recycleBin.trash(paths)
                } else {
                    // The success value is replaced by the number of requested paths, so the
                    // message counts those paths.
                    fileOps.delete(paths).map { paths.size }
                }
                // On success the paths are invalidated in storage, the selection is cleared and
                // the list reloads silently before the message is sent. On failure the exception
                // message, or a fallback, is reported.
                deleted
                    .onSuccess { count ->
                        storage.invalidatePaths(paths)
                        clearSelection()
                        reload(silent = true)
                        onResult(
                            if (toRecycleBin) "Moved $count item(s) to recycle bin"
                            else "Deleted $count item(s)"
                        )
                    }
                    .onFailure { onResult(it.message ?: "Delete failed") }
            } finally {
                // The progress is cleared after success, failure or cancellation alike.
                _deleteProgress.value = null
            }
        }
    }

    /**
     * Cancels the delete job stored last; its finally block then clears the progress.
     */
    fun cancelJob() { deleteJob?.cancel() }

    fun cutOrCopy(paths: List<String>, move: Boolean, onResult: (String) -> Unit) {
        if (paths.isEmpty()) return
        // Only the clipboard is filled here, and the message asks the user to paste in a folder.
        if (move) clipboard.cut(paths) else clipboard.copy(paths)
        clearSelection()
        onResult(
            if (move) "Cut ${paths.size} item(s). Open a folder and paste."
            else "Copied ${paths.size} item(s). Open a folder and paste."
        )
    }

    fun isArchive(name: String): Boolean = archiveExtractor.isSupportedArchive(name)
}

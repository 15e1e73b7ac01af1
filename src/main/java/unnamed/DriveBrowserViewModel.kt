package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State holder for the Google Drive browser. The UI state is exposed as a single [StateFlow].
 */
internal class DriveBrowserViewModel(private val api: GoogleDriveApi) : ViewModel() {
    private val mutableState = MutableStateFlow(DriveBrowserUiState())
    private var refreshJob: Job? = null
    private var transferJob: Job? = null
    val state: StateFlow<DriveBrowserUiState> = mutableState.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // A failed quota fetch is ignored and the quota keeps its previous value.
            runCatching { api.quota() }
                .onSuccess { quota -> mutableState.update { it.copy(quota = quota) } }
        }
    }

    /** Refreshes the folder whose identifier is the latest path segment. */
    fun refresh() {
        // Cancelling the previous listing stops a slower, older response from overwriting entries
        // for the folder now selected.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // A new load clears any earlier error, so a stale message never shows beside fresh
            // results.
            mutableState.update { it.copy(loading = true, error = null) }
            runCatching { api.list(state.value.lastTrailItem.id) }
                .onSuccess { entries -> mutableState.update { it.copy(entries = entries, loading = false) } }
                .onFailure { cause -> if (cause is CancellationException) throw cause; mutableState.update { it.copy(loading = false, error = cause.message ?: "Couldn't read Drive.") } }
        }
    }

    /** Adds a child folder to the trail and loads its contents. */
    fun openFolder(entry: DriveEntry) {
        if (!entry.isFolder) return
        // Entries are cleared at once so the parent's items don't show while the child folder
        // loads.
        mutableState.update { it.copy(trail = it.trail + DriveCrumb(entry.id, entry.name), entries = emptyList()) }
        refresh()
    }

    /** Restores any earlier breadcrumb, discarding the deeper path in one update. */
    fun navigateToBreadcrumb(index: Int) {
        // The last index is the folder already shown, so choosing it does nothing.
        if (index !in state.value.trail.indices || index == state.value.trail.lastIndex) return
        // take(index + 1) keeps the chosen crumb: index 1 on a four-item trail leaves two items.
        mutableState.update { it.copy(trail = it.trail.take(index + 1), entries = emptyList()) }
        refresh()
    }

    /** Moves to the parent only when the root folder is not already selected. */
    fun navigateUp() {
        if (!state.value.hasMultipleTrailItems) return
        mutableState.update { it.copy(trail = it.trail.dropLast(1), entries = emptyList()) }
        refresh()
    }

    /** Uploads selected content into the current folder and refreshes on success; cancellation is rethrown. */
    fun upload(upload: DriveUpload, onResult: (String) -> Unit) {
        // Only one transfer runs at a time; starting upload, download or viewing cancels the one
        // in progress.
        transferJob?.cancel()
        transferJob = viewModelScope.launch {
            mutableState.update { it.copy(busy = "Uploading “${upload.name}”…", busyProgress = 0f) }
            runCatching {
                // The parent is read when the job starts, from the trail at that moment.
                val parentId = state.value.lastTrailItem.id
                // Progress is written / total clamped to 0..1; 512 of 2048 bytes gives 0.25. A
                // total of zero or less sets progress to null.
                api.upload(upload, parentId) { written, total ->
                    mutableState.update { it.copy(busyProgress = total.takeIf { size -> size > 0 }?.let { size -> (written.toFloat() / size).coerceIn(0f, 1f) }) }
                }
            }
                .onSuccess { created -> onResult("Uploaded “${created.name}”"); refresh() }
                .onFailure { cause -> if (cause is CancellationException) throw cause; onResult(cause.message ?: "The upload failed.") }
            // A rethrown cancellation skips this reset; the transfer that replaced it sets its own
            // busy label.
            mutableState.update { it.copy(busy = null, busyProgress = null) }
        }
    }

    /** Downloads an entry locally and reports where it was saved. */
    fun download(entry: DriveEntry, onResult: (String) -> Unit) {
        transferJob?.cancel()
        transferJob = viewModelScope.launch {
            mutableState.update { it.copy(busy = "Downloading “${entry.name}”…", busyProgress = 0f) }
            runCatching {
                api.download(entry) { written, total ->
                    mutableState.update { it.copy(busyProgress = total.takeIf { size -> size > 0 }?.let { size -> (written.toFloat() / size).coerceIn(0f, 1f) }) }
                }
            }
                .onSuccess { target -> onResult("Saved to $target") }
                .onFailure { cause -> if (cause is CancellationException) throw cause; onResult(cause.message ?: "The download failed.") }
            mutableState.update { it.copy(busy = null, busyProgress = null) }
        }
    }

    /** Creates a folder with the trimmed name inside the current folder. */
    fun createFolder(name: String, onResult: (String) -> Unit) {
        // Blank names are dropped here without calling onResult.
        if (name.isBlank()) return
        viewModelScope.launch {
            runCatching { api.createFolder(name.trim(), state.value.lastTrailItem.id) }
                .onSuccess { createdFolder -> onResult("Created “${createdFolder.name}”"); refresh() }
                .onFailure { cause -> if (cause is CancellationException) throw cause; onResult(cause.message ?: "Couldn't create the folder.") }
        }
    }

    /** Moves an item to the Drive bin. */
    fun trash(entry: DriveEntry, onResult: (String) -> Unit) {
        viewModelScope.launch {
            runCatching { api.trash(entry.id) }
                .onSuccess { onResult("Moved “${entry.name}” to the Drive bin"); refresh() }
                .onFailure { cause -> if (cause is CancellationException) throw cause; onResult(cause.message ?: "Couldn't remove it.") }
        }
    }

    /** Renames an entry unless the new name is blank or unchanged. */
    fun rename(entry: DriveEntry, newName: String, onResult: (String) -> Unit) {
        // The unchanged check compares the untrimmed text, while the trimmed name is what gets
        // sent.
        if (newName.isBlank() || newName == entry.name) return
        viewModelScope.launch {
            runCatching { api.rename(entry.id, newName.trim()) }
                .onSuccess { renamed -> onResult("Renamed to “${renamed.name}”"); refresh() }
                .onFailure { cause -> if (cause is CancellationException) throw cause; onResult(cause.message ?: "Couldn't rename it.") }
        }
    }

    /** Fetches an entry into a local file and passes its path on for viewing. */
    fun openInViewer(
        entry: DriveEntry,
        busyLabel: String,
        fallbackMessage: String,
        onPath: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        transferJob?.cancel()
        transferJob = viewModelScope.launch {
            mutableState.update { it.copy(busy = busyLabel, busyProgress = 0f) }
            runCatching {
                api.cacheForOpening(entry) { written, total ->
                    mutableState.update { it.copy(busyProgress = total.takeIf { size -> size > 0 }?.let { size -> (written.toFloat() / size).coerceIn(0f, 1f) }) }
                }
            }
                .onSuccess { cached -> cached?.let { onPath(it.absolutePath) } }
                .onFailure { cause -> if (cause is CancellationException) throw cause; onError(cause.message ?: fallbackMessage) }
            mutableState.update { it.copy(busy = null, busyProgress = null) }
        }
    }
}

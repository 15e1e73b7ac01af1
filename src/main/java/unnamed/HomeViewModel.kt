/*
 * Holds the home screen's state in one StateFlow, built from storage, favorites and pinned-folder
 * sources. Construction seeds that state from cached counts, recents and volumes. It then starts a
 * refresh and three collectors: debounced storage changes trigger refreshes, and favorite or
 * pinned paths are resolved to entries on the IO dispatcher. refresh runs separate jobs for
 * volumes, recent files and category counts, and each new job cancels the previous one of its
 * kind. pullRefresh waits on the jobs that refresh has just stored.
 */
package unnamed

import androidx.lifecycle.ViewModel
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(
    private val storage: StorageRepository,
    private val fileOps: FileOperations,
    private val favorites: FavoritesRepository,
    private val homeFolderPins: PinnedRepository,
) : ViewModel() {

    companion object

    /**
     * New entries are created in this root, which is read again from storage on each access.
     */
    val currentPath: String get() = storage.externalRoot()

    /**
     * These fields are kept so each refresh can cancel the earlier job of the same kind, and
     * pullRefresh can join the current ones.
     */
    private var refreshJob: Job? = null
    private var recentJob: Job? = null
    private var storageUsageJob: Job? = null

    private val state = MutableStateFlow(HomeUiState())
    val uiStateFlow: StateFlow<HomeUiState> = state.asStateFlow()

    init {
        storage.getCategoryCounts()?.let { counts ->
            state.update { it.copy(categoryCounts = counts) }
        }
        storage.getRecentFiles()?.let { cached ->
            state.update { it.copy(recents = cached.take(12), isLoading = false) }
        }
        storage.getCachedVolumes()?.let { cached ->
            state.update { it.copy(volumes = cached, isLoading = false) }
        }
        // The refresh is silent when cached volumes or recents are already shown, so no loading
        // state covers cached content.
        refresh(
            silent = state.value.volumes.isNotEmpty() || state.value.recents.isNotEmpty(),
            forceCountsRefresh = false,
        )
        viewModelScope.launch {
            // The first emitted value is skipped, so only later changes refresh; changes less than
            // 400 ms apart collapse into one refresh.
            storage.changeVersion
                .drop(1)
                .debounce(400L)
                .collect {
                    refresh(silent = true, forceCountsRefresh = true)
                }
        }
        viewModelScope.launch {
            favorites.paths.collect { paths ->
                val entries = withContext(Dispatchers.IO) {
                    // Paths that findEntry cannot resolve are dropped; folders sort before files,
                    // then by case-insensitive name.
                    paths.mapNotNull { storage.findEntry(it) }
                        .sortedWith(compareByDescending<FileEntry> { it.isDirectory }.thenBy { it.name.lowercase() })
                }
                state.update { it.copy(favorites = entries) }
            }
        }
        viewModelScope.launch {
            homeFolderPins.pins.map { pins -> pins.map(PinnedItem::path) }.collect { paths ->
                val folders = withContext(Dispatchers.IO) {
                    paths.mapNotNull { storage.findEntry(it) }
                        .filter { it.isDirectory }
                        .sortedBy { it.name.lowercase() }
                }
                state.update { it.copy(pinnedFolders = folders) }
            }
        }
    }

    fun unpinFolder(path: String) {
        viewModelScope.launch { homeFolderPins.unpin(listOf(path)) }
    }

    fun pullRefresh() {
        // This returns early while a pull refresh is still waiting, so pull refreshes never
        // overlap.
        if (state.value.isRefreshing) return
        state.update { it.copy(isRefreshing = true) }
        refresh(silent = true, forceCountsRefresh = true)
        // The jobs are read only after refresh, so this list holds the new jobs; if a later
        // refresh cancels them, joinAll still returns.
        val jobs = listOfNotNull(refreshJob, recentJob, storageUsageJob)
        viewModelScope.launch {
            try {
                jobs.joinAll()
            } finally {
                state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    fun refresh(
        silent: Boolean = false,
        forceCountsRefresh: Boolean = true,
    ) {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // Loading is shown only for a non-silent refresh with no recents; the volume and
            // recent jobs both clear it.
            if (!silent && state.value.recents.isEmpty()) {
                state.update { it.copy(isLoading = true) }
            }

            val volumes = withContext(Dispatchers.IO) {
                storage.discoverVolumes()
            }
            state.update {
                it.copy(
                    volumes = volumes,
                    isLoading = false,
                    hasStorageAccess = storage.hasStorageAccess(),
                )
            }
        }

        recentJob?.cancel()
        recentJob = viewModelScope.launch {
            val recents = storage.recentFiles(12)
            state.update { it.copy(recents = recents, isLoading = false) }
        }

        storageUsageJob?.cancel()
        storageUsageJob = viewModelScope.launch {
            val counts = storage.categoryCounts(forceCountsRefresh)
            state.update { it.copy(categoryCounts = counts) }
        }
    }

    /** Syncs hasStorageAccess with the storage access state and refreshes when it becomes enabled. */
    fun syncStorageAccess() {
        val show = storage.hasStorageAccess()
        // Acts only when the access state changes, and refreshes only on a change from false to
        // true.
        if (show != state.value.hasStorageAccess) {
            state.update { it.copy(hasStorageAccess = show) }
            if (show) {
                refresh(silent = true, forceCountsRefresh = true)
            }
        }
    }

    fun createEntry(name: String, isFolder: Boolean, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            val result = if (isFolder) {
                fileOps.createFolder(currentPath, name)
            } else {
                fileOps.createFile(currentPath, name)
            }
            // onDone gets the Result's value, or null on failure.
            onDone(result.getOrNull())
        }
    }

}

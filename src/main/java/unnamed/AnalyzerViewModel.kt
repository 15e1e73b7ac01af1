/*
 * Holds the state for a storage analyzer screen as StateFlows: the current folder's contents, a
 * per-folder breakdown for a map view, the selection, delete progress and the excluded-folder list
 * taken from settings. reload fills folderContents for currentPath, and openMapFolder fills
 * mapEntries for openedFolder; both read the excluded folders from settings at the moment they
 * run. Changing the exclusions, renaming, deleting and navigating all end by calling reload, so
 * the shown data follows the change. Deletion goes through the recycle bin or straight to file
 * operations, depending on the cached setting.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AnalyzerViewModel(
    private val storage: StorageRepository,
    private val recycleBin: RecycleBinRepository,
    private val fileOps: FileOperations,
    private val settings: SettingsRepository
) : ViewModel() {
    private val _deleteProgress = MutableStateFlow<DeleteProgress?>(null)
    val deleteProgress: StateFlow<DeleteProgress?> = _deleteProgress.asStateFlow()
    /**
     * Kept so cancelDelete can stop a running delete.
     */
    private var deleteJob: Job? = null
    private val _folderContents = MutableStateFlow<FolderContents?>(null)
    val folderContents: StateFlow<FolderContents?> = _folderContents.asStateFlow()
    private val _selectedPaths = MutableStateFlow<Set<String>>(emptySet())
    val selectedPaths: StateFlow<Set<String>> = _selectedPaths.asStateFlow()
    private val _openedFolder = MutableStateFlow<String?>(null)
    val openedFolder: StateFlow<String?> = _openedFolder.asStateFlow()
    private val _mapEntries = MutableStateFlow<List<SortableItem>?>(null)
    val mapEntries: StateFlow<List<SortableItem>?> = _mapEntries.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Starts at the storage's external root, and init loads it straight away.
     */
    private val _currentPath = MutableStateFlow(storage.externalRoot())
    val currentPath: StateFlow<String> = _currentPath.asStateFlow()

    // Folders excluded from the analysis, kept in sync with the settings.
    val entryPathsFlow: StateFlow<List<String>> = settings.settingsFlow
        .map { it.analyzerExcludedFolders }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, settings.cachedSettings.analyzerExcludedFolders)
    /**
     * Kept so that opening another map folder cancels the breakdown still running.
     */
    private var openMapJob: Job? = null

    init {
        reload()
    }

    fun exclude(path: String) {
        // The path is stored without a trailing slash, so "/a/b/" is saved as "/a/b".
        val next = entryPathsFlow.value + path.trimEnd('/')
        viewModelScope.launch {
            // The new list is saved before reload and the forced reopen run, because both read the
            // exclusions from settingsFlow.
            settings.setAnalyzerExcludedFolders(next)
            reload()
            _openedFolder.value?.let { openMapFolder(it, true) }
        }
    }

    fun include(path: String) {
        val next = entryPathsFlow.value.filterNot { it == path }
        viewModelScope.launch {
            settings.setAnalyzerExcludedFolders(next)
            reload()
            _openedFolder.value?.let { openMapFolder(it, true) }
        }
    }

    fun rename(path: String, newName: String, onResult: (FileOperationResult) -> Unit) {
        viewModelScope.launch {
            fileOps.rename(path, newName)
                .onSuccess { onResult(FileOperationResult.Renamed(newName)); reload() }
                .onFailure { onResult(FileOperationResult.RenameFailed(it.message)) }
        }
    }

    fun openFolder(root: String) {
        val opened = _openedFolder.value
        val openedTrimmed = opened?.trimEnd('/')
        val rootTrimmed = root.trimEnd('/')
        // Already showing this folder or one inside it: only reload if nothing is shown yet.
        if (opened != null && (opened == root || openedTrimmed == rootTrimmed || opened.startsWith("$rootTrimmed/"))) {
            // Reopens only when no breakdown exists and none is loading, for example after an
            // earlier failure that left nothing shown.
            if (_mapEntries.value == null && !_loading.value) openMapFolder(opened, true)
            return
        }
        openMapFolder(root)
    }

    fun openMapFolder(path: String, force: Boolean = false) {
        // Without force, a second call for the folder already shown or loading is ignored.
        if (!force && _openedFolder.value == path && (_mapEntries.value != null || _loading.value)) return
        openMapJob?.cancel()
        _openedFolder.value = path
        _loading.value = true
        openMapJob = viewModelScope.launch {
            // Any failure becomes an empty list. Cancellation is rethrown so that a replaced job
            // never overwrites the newer job's result.
            _mapEntries.value = runCatching {
                storage.folderBreakdown(path, settings.settingsFlow.first().analyzerExcludedFolders)
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            // A cancelled job never reaches this line, so the loading flag stays under the control
            // of the job that replaced it.
            _loading.value = false
        }
    }

    /**
     * add returns false when the id is already present, and the id is then removed, so each call
     * flips membership.
     */
    fun toggleSelection(id: String) = _selectedPaths.update { selected ->
        selected.toMutableSet().apply { if (!add(id)) remove(id) }
    }

    fun navigateTo(path: String) {
        val current = _currentPath.value
        if (path == current) return
        _currentPath.value = path
        // Selection and both result lists are cleared first, so nothing from the old folder stays
        // visible while the new folder loads.
        clearSelection()
        _folderContents.value = null
        _mapEntries.value = null
        openMapFolder(path, true)
        reload()
    }

    fun delete(paths: List<String>, onResult: (FileOperationResult) -> Unit) {
        if (paths.isEmpty()) return
        // The mode is read once, so the progress, the operation and the result type all agree.
        val recycleBinEnabled = settings.cachedSettings.recycleEnabled
        _deleteProgress.value = DeleteProgress(recycleBinEnabled, paths.size)
        deleteJob = viewModelScope.launch {
            try {
                (if (recycleBinEnabled) recycleBin.trash(paths)
                else fileOps.delete(paths).map { paths.size })
                    .onSuccess { count ->
                        storage.invalidatePaths(paths)
                        onResult(if (recycleBinEnabled) FileOperationResult.Trashed(count) else FileOperationResult.Deleted(count))
                        clearSelection()
                        reload()
                    }
                    .onFailure { onResult(FileOperationResult.DeleteFailed(it.message)) }
            } finally {
                // Runs on success, failure and cancellation, so the progress indicator is always
                // cleared.
                _deleteProgress.value = null
            }
        }
    }

    fun cancelDelete() {
        deleteJob?.cancel()
    }

    fun refreshSelection() {
        // Selects every entry of the loaded folder; with nothing loaded, the selection becomes
        // empty.
        _selectedPaths.value = _folderContents.value?.entries?.map { it.id }?.toSet() ?: emptySet()
    }

    fun clearSelection() {
        _selectedPaths.value = emptySet()
    }

    fun reload() {
        // The path is captured before launching, so the check below can detect that the user
        // navigated away during analyze.
        val path = _currentPath.value
        viewModelScope.launch {
            val value = FolderContents(path, storage.analyze(path, excluded = settings.settingsFlow.first().analyzerExcludedFolders))
            // Ignore results for a folder the user has already left.
            if (_currentPath.value == path) _folderContents.value = value
        }
    }
}

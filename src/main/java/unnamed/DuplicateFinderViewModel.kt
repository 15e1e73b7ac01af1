/*
 * Holds the state of a duplicate-file screen (found groups, scan mode, selected paths and delete
 * progress) and exposes each as a read-only flow. A scan runs on construction and again whenever
 * the mode changes, and each scan clears the selection and groups before it starts. Selecting a
 * group adds only its non-kept copies. Removal either trashes or deletes the selected paths,
 * depending on a cached setting, and then drops from the selection and the groups any path that no
 * longer exists on disk.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DuplicateFinderViewModel(private val storage: StorageRepository, private val recycleBin: RecycleBin, private val similarFinder: StorageCleanupScanner, private val fileOps: FileOperations, private val settings: SettingsRepository) : ViewModel() {

    /**
     * Null until a scan finishes, because each rescan resets it to null before searching.
     */
    private val _groups = MutableStateFlow<List<DuplicateGroup>?>(null)
    val groupsFlow = _groups.asStateFlow()
    private val _mode = MutableStateFlow(ScanMode.EXACT)
    val modeFlow = _mode.asStateFlow()
    private val _selectedPaths = MutableStateFlow(emptySet<String>())
    val selectedPathsFlow = _selectedPaths.asStateFlow()
    private val _progress = MutableStateFlow<DeleteProgress?>(null)
    val progressFlow = _progress.asStateFlow()
    /**
     * Kept so that cancelCleanup can stop an ongoing removal.
     */
    private var cleanupJob: Job? = null
    private var scanJob: Job? = null

    init { rescan() }

    fun cancelCleanup() { cleanupJob?.cancel() }

    fun clearSelection() { _selectedPaths.value = emptySet() }

    fun setMode(next: ScanMode) {
        if (next != _mode.value) {
            _mode.value = next
            rescan()
        }
    }

    fun toggleSelection(path: String) {
        val current = _selectedPaths.value
        _selectedPaths.value = if (path in current) current - path else current + path
    }

    fun selectGroup(group: DuplicateGroup) {
        // Adds to the existing selection; paths already selected stay once because the selection
        // is a set.
        _selectedPaths.value += duplicatesOf(group).map { it.path }
    }

    fun selectAllDuplicates() {
        _selectedPaths.value = _groups.value.orEmpty().flatMap(::duplicatesOf).map { it.path }.toSet()
    }

    fun recycleSelected(onMessage: (String) -> Unit) {
        val paths = _selectedPaths.value.toList()
        if (paths.isEmpty()) return
        // Read once, so the progress, the call and the message all follow the same choice for this
        // run.
        val safeDelete = settings.cachedSettings.recycleEnabled
        _progress.value = DeleteProgress(safeDelete, paths.size)
        cleanupJob = viewModelScope.launch {
            try {
                // A plain delete reports no count of its own, so success counts every requested
                // path.
                val result = if (safeDelete) recycleBin.trash(paths) else fileOps.delete(paths).map { paths.size }
                result.onSuccess { count ->
                    storage.invalidatePaths(paths)
                    onMessage(if (safeDelete) "Moved $count duplicate(s) to recycle bin" else "Deleted $count duplicate(s)")
                    // Only paths that are really gone from disk leave the selection and the groups
                    val removed = withContext(Dispatchers.IO) { paths.filterTo(HashSet()) { !File(it).exists() } }
                    _selectedPaths.value -= removed
                    _groups.value = _groups.value?.mapNotNull { group ->
                        val files = group.files.filter { it.path !in removed }
                        // A group left with fewer than two files is dropped; three copies with two
                        // removed leave one file, so that group disappears.
                        if (files.size >= 2) group.copy(files = files) else null
                    }
                }.onFailure { error ->
                    onMessage(error.message ?: "Couldn't remove duplicates")
                }
            } finally {
                // Runs on success, failure or cancellation, so progress never stays shown after
                // the job ends.
                _progress.value = null
            }
        }
    }

    fun rescan() {
        // Cancels an earlier scan so its late result cannot overwrite the groups of the current
        // mode.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            _selectedPaths.value = emptySet()
            _groups.value = null
            when (_mode.value) {
                ScanMode.EXACT -> _groups.value = storage.findDuplicates(storage.externalRoot())
                // The analysis callback is given a no-op, so no per-photo progress is reported.
                ScanMode.SIMILAR -> _groups.value = similarFinder.groupSimilarPhotos(similarFinder.analysePhotos(storage.categoryFiles(FileCategory.IMAGE, 800)) { _, _ -> }, emptySet())
            }
        }
    }

    /** The files of a group that are offered for removal: every copy, never the kept file. */
    private fun duplicatesOf(group: DuplicateGroup): List<FileEntry> = group.others
}

/*
 * Holds one category's file list and turns it into screen state: entries come from the storage
 * cache or a fresh fetch into `files`, and rebuildState filters, sorts and groups them, adds
 * folder rows and writes the result into uiState. Each setter first updates uiState and then calls
 * rebuildState, which reads mutableUiState.value, so that order matters. Deletes publish
 * deleteState, run as pendingJob so cancelDelete can stop them, and clear the state when done.
 * Storage change signals cause silent reloads.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CategoryFilesViewModel(
    private val storage: StorageRepository,
    private val category: FileCategory,
    private val fileOps: FileOperations,
    private val archiveExtractor: ArchiveExtractor,
    private val clipboard: Clipboard,
    private val recycleBin: RecycleBinRepository,
    private val settings: SettingsRepository,
) : ViewModel() {
    /**
     * Holds only the most recent delete job, because each deletePaths call overwrites it.
     */
    private var pendingJob: Job? = null

    /**
     * Non-null while a trash or delete job runs, carrying the recycle flag and the requested item
     * count.
     */
    private val mutableDeleteState = MutableStateFlow<DeleteProgress?>(null)
    val deleteState: StateFlow<DeleteProgress?> = mutableDeleteState.asStateFlow()

    private val mutableUiState = MutableStateFlow(CategoryFilesUiState())
    val uiState: StateFlow<CategoryFilesUiState> = mutableUiState.asStateFlow()

    /**
     * Unfiltered category list that rebuildState derives everything from; each fetch replaces it
     * whole.
     */
    private var files: List<FileEntry> = emptyList()

    init {
        // Show cached data immediately, then refresh in the background.
        val cached = storage.getCachedCategory(category)
        if (cached != null) {
            files = cached
            mutableUiState.update { it.copy(loading = false) }
            rebuildState()
        }
        // With a non-empty cache the reload is silent; with an empty or missing cache, reload
        // raises the loading flag itself.
        reload(silent = files.isNotEmpty())
        // Reload silently whenever the storage signals a change after the initial value.
        viewModelScope.launch {
            // The reload above has already fetched once, so dropping the first emission avoids a
            // second fetch.
            storage.changeVersion.drop(1).collect { reload(silent = true) }
        }
    }

    private fun rebuildState() {
        val state = mutableUiState.value
        // The query is a parent path matched exactly, not a text search; a null query keeps every
        // file.
        val scoped = state.query?.let { q -> files.filter { it.parentPath == q } } ?: files
        val filtered = FileSorter.sort(scoped, state.sort)
        val groups = if (state.grouping == Grouping.NONE) {
            listOf(EntryGroup(label = null, items = filtered))
        } else {
            // groupBy keeps keys in first-seen order, so group order follows the sorted list.
            filtered.groupBy { groupKeyOf(it, state.grouping) }
                .map { (key, items) -> EntryGroup(label = key, items = items) }
        }
        // Folder rows are derived from the unfiltered category list.
        val folders = if (state.showHidden) buildFolders(files, state.sort) else emptyList()
        // Only the derived fields are replaced; sort, grouping, query and selection stay as they
        // are.
        mutableUiState.update {
            it.copy(
                files = filtered,
                groups = groups,
                folders = folders
            )
        }
    }

    private fun groupKeyOf(file: FileEntry, grouping: Grouping): String = when (grouping) {
        // For example, a category named IMAGE gives the label "Image".
        Grouping.TYPE -> file.category.name.lowercase().replaceFirstChar { it.uppercase() }
        // An empty name falls into "#", while a non-letter first character such as "1" is kept as
        // is.
        Grouping.FIRST_LETTER -> file.name.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        Grouping.DATE -> dateLabel(file.lastModified)
        // Callers only invoke this for non-NONE grouping.
        Grouping.NONE -> ""
    }

    private fun dateLabel(millis: Long): String {
        // Zero or negative timestamps count as unknown.
        if (millis <= 0) return "Earlier"
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = millis }
        return when {
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) -> "Today"
            run {
                // The clone leaves `now` untouched; on January 1 this rolls back to December 31 of
                // the previous year, which is why YEAR is compared too.
                val yesterday = (now.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, -1)
                }
                yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                    yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
            } -> "Yesterday"
            run {
                val weekAgo = (now.clone() as Calendar).apply {
                    add(Calendar.DAY_OF_YEAR, -7)
                }
                // Compares against the exact instant seven days ago, so a file 6 days 23 hours old
                // is "This week" and one 7 days 1 hour old is "Earlier".
                then.after(weekAgo)
            } -> "This week"
            else -> "Earlier"
        }
    }

    /** Unique parent paths of [files]; each becomes a folder row. */
    private fun buildFolders(files: List<FileEntry>, sort: FileSort): List<FolderItem> {
        // Files with no parentPath produce no folder row.
        val grouped = files.mapNotNull { file ->
            val parent = file.parentPath ?: return@mapNotNull null
            parent to file
        }.groupBy({ it.first }, { it.second })
        val list = grouped.map { (path, items) ->
            FolderItem(
                path = path,
                name = File(path).name.ifEmpty { path },
                itemCount = items.size,
                sizeBytes = items.sumOf { it.sizeBytes.coerceAtLeast(0L) },
                lastModified = items.maxOfOrNull { it.lastModified } ?: 0L,
            )
        }
        // Both date fields sort folders by their newest lastModified, and TYPE falls back to name
        // order.
        val comparator = when (sort.field) {
            SortField.SIZE -> compareBy<FolderItem> { it.sizeBytes }
            SortField.DATE_MODIFIED, SortField.DATE_ADDED -> compareBy<FolderItem> { it.lastModified }
            SortField.NAME, SortField.TYPE -> compareBy<FolderItem> { it.name.lowercase() }
        }.let { cmp -> if (sort.direction == SortDirection.DESC) cmp.reversed() else cmp }
        return list.sortedWith(comparator)
    }

    fun reload(silent: Boolean = false) {
        viewModelScope.launch {
            // The spinner appears only for a non-silent reload while nothing is shown yet.
            if (!silent && files.isEmpty()) mutableUiState.update { it.copy(loading = true) }
            files = storage.categoryFiles(category)
            mutableUiState.update { it.copy(loading = false) }
            rebuildState()
        }
    }

    fun rename(path: String, newName: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // onResult runs before reload, so the message appears before the list refreshes.
            fileOps.rename(path, newName)
                .onSuccess {
                    onResult(true, "Renamed to \"$newName\"")
                    reload()
                }
                .onFailure { onResult(false, it.message ?: "Rename failed") }
        }
    }

    fun selectAll() {
        // Takes ids from the filtered, sorted list, so only entries within the current query are
        // selected.
        mutableUiState.update { it.copy(selected = it.files.map(FileEntry::id).toSet()) }
    }

    fun cancelDelete() {
        // Cancelling the coroutine still runs its finally block, which clears deleteState.
        pendingJob?.cancel()
    }

    fun setShowHidden(show: Boolean) {
        // Changing hidden visibility also clears the query and the selection.
        mutableUiState.update { it.copy(showHidden = show, query = null, selected = emptySet()) }
        rebuildState()
    }

    fun setGrouping(grouping: Grouping) {
        mutableUiState.update { it.copy(grouping = grouping) }
        rebuildState()
    }

    fun setSort(sort: FileSort) {
        mutableUiState.update { it.copy(sort = sort) }
        rebuildState()
    }

    fun toggleSelection(id: String) {
        mutableUiState.update {
            val selected = it.selected.toMutableSet()
            // add returns false when the id is already present, so a second call removes it.
            if (!selected.add(id)) selected.remove(id)
            it.copy(selected = selected)
        }
    }

    fun clearSelection() {
        mutableUiState.update { it.copy(selected = emptySet()) }
    }

    fun cutOrCopy(paths: List<String>, move: Boolean, onResult: (String) -> Unit) {
        // An empty list leaves the clipboard alone and calls no callback.
        if (paths.isEmpty()) return
        if (move) clipboard.cut(paths) else clipboard.copy(paths)
        clearSelection()
        onResult("${if (move) "Cut" else "Copied"} ${paths.size} item(s). Open a folder and paste.")
    }

    fun deletePaths(paths: List<String>, onResult: (Boolean, String) -> Unit) {
        if (paths.isEmpty()) return
        // Read the recycle-bin setting at the moment of the action.
        val useRecycle = settings.cachedSettings.recycleEnabled
        // Published before the launch, so observers see progress right away.
        mutableDeleteState.value = DeleteProgress(useRecycle, paths.size)
        pendingJob = viewModelScope.launch {
            try {
                val result: Result<Int> =
                    if (useRecycle) recycleBin.trash(paths) else fileOps.delete(paths).map { paths.size }
                result
                    .onSuccess { n ->
                        storage.invalidatePaths(paths)
                        onResult(true, if (useRecycle) "Moved $n item(s) to recycle bin" else "Deleted $n item(s)")
                        clearSelection(); reload()
                    }
                    .onFailure { onResult(false, it.message ?: "Delete failed") }
            } finally {
                // Runs on success, failure and cancellation alike.
                mutableDeleteState.value = null
            }
        }
    }

    fun setQuery(query: String?) {
        mutableUiState.update { it.copy(query = query, selected = emptySet()) }
        rebuildState()
    }

    /** Manual pull-to-refresh: reload the category, showing the indicator meanwhile. */
    fun pullRefresh() {
        // Ignores taps while a refresh is already running.
        if (mutableUiState.value.refreshing) return
        mutableUiState.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            try {
                files = storage.categoryFiles(category)
                rebuildState()
            } finally {
                // The finally block clears both flags even if categoryFiles throws.
                mutableUiState.update { it.copy(refreshing = false, loading = false) }
            }
        }
    }

    /**
     * Decides from the name alone, passed to the extractor's supported-archive check.
     */
    fun isArchive(name: String): Boolean = archiveExtractor.isSupportedArchive(name)
}

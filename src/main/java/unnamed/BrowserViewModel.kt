/*
 * Holds the state of a folder-browsing screen and drives it from three inputs: the settings flow,
 * the storage listing flow and direct user calls. Listing results land in the private entries
 * list, and every change to entries, sort, grouping, hidden-file visibility or pinned paths goes
 * through rebuildVisibleList, which publishes the filtered, sorted and grouped items into the ui
 * state. load cancels the earlier listing and folder-stats work before it starts a new collection.
 * Once a listing reports complete, a background pass fills in folder sizes and child counts. File
 * operations run in viewModelScope, report through callbacks, then invalidate cached paths and
 * reload.
 */
package unnamed

import com.elmedor.fylofilemanager.data.fileops.ArchiveExtractor
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

/**
 * Browser screen state: directory listing, sorting, grouping, selection
 * and file operations for one folder.
 */
class BrowserViewModel(
    initialPath: String,
    private val storage: StorageRepository,
    private val settings: SettingsRepository,
    private val fileOps: FileOperations,
    private val archiveExtractor: ArchiveExtractor,
    private val clipboard: Clipboard,
    private val recycleBin: RecycleBin,
    private val folderViews: FolderViewPrefsRepository,
    initialSort: String,
) : ViewModel() {

    /**
     * The published screen state; every write goes through update, so writers in different
     * coroutines don't overwrite each other's changes.
     */
    private val _ui = MutableStateFlow(BrowserUiState(path = initialPath))
    val ui: StateFlow<BrowserUiState> = _ui.asStateFlow()

    private val _pending = MutableStateFlow<PendingAction?>(null)
    private val pending: StateFlow<PendingAction?> = _pending.asStateFlow()

    /**
     * Status text for a running delete; deletePaths sets it before the job starts, and the job's
     * finally block or consumeStatusMessage clears it.
     */
    private val _messages = MutableStateFlow<String?>(null)
    val messages: StateFlow<String?> = _messages.asStateFlow()

    /**
     * Raw listing from storage, hidden files included; ui.items is always derived from this list
     * by rebuildVisibleList.
     */
    private var entries: List<FileEntry> = emptyList()
    private var deleteJob: Job? = null
    private var loadJob: Job? = null
    private var enrichJob: Job? = null
    /** Bumped on every folder-stats run and every load so a superseded run stops publishing. */
    private var enrichGeneration = 0
    /**
     * These flags mark values chosen on this screen, so later settings emissions keep them instead
     * of reapplying defaults.
     */
    private var viewModeSet = false
    private var recentSortActive = false
    private var groupingSet = false
    /** Whether view mode, sort and grouping are remembered per folder. */
    private var persistPerLocation = false
    private var pinnedPaths: Set<String> = emptySet()

    init {
        // A "recent" start shows newest-modified first and pins the sort against settings
        // defaults, as if the user had chosen it.
        if (initialSort == "recent") {
            recentSortActive = true
            _ui.update { it.copy(sort = FileSort(SortField.DATE_MODIFIED, SortDirection.DESC, false)) }
        }
        viewModelScope.launch {
            // Collected for the view model's lifetime; each emission reapplies defaults and
            // rebuilds the list, because showHidden may have changed.
            settings.settingsFlow.collect { s ->
                // When per-location memory is on, prefer the folder's stored
                // layout over the global defaults; choices made on this
                // screen still win.
                val stored = if (s.rememberPerLocation) folderViews.get(initialPath) else null
                persistPerLocation = s.rememberPerLocation

                _ui.update {
                    it.copy(
                        viewMode = if (viewModeSet) it.viewMode else stored?.viewMode ?: s.defaultView,
                        sort = if (recentSortActive) it.sort else stored?.sort ?: s.defaultSort.copy(foldersFirst = s.foldersFirst),
                        grouping = if (groupingSet) it.grouping else stored?.grouping ?: s.defaultGrouping,
                        showHidden = s.showHidden,
                        useRecycleBin = s.recycleEnabled,
                        showThumbnails = s.showThumbnails,
                        bookmarksMenu = s.bookmarksMenu,
                    )
                }
                rebuildVisibleList()
            }
        }
        // Runs alongside the settings collector; if the listing arrives first, the list is built
        // again when settings arrive.
        load(initialPath)
    }

    fun load(path: String = _ui.value.path) {
        // Cancelling the previous collection stops a slower listing of the former folder from
        // replacing entries for the new one.
        loadJob?.cancel()
        _ui.update {
            it.copy(
                path = path,
                selected = emptySet(),
                loading = true,
                complete = false,
                error = null,
                truncated = false,
                hasMore = false,
            )
        }
        // A stats run for the old folder is cancelled, and the bumped counter makes it fail its
        // generation check if it is already past a suspension point.
        enrichJob?.cancel()
        enrichGeneration++
        loadJob = viewModelScope.launch {
            // The flow may emit more than once; each emission replaces entries wholesale, and
            // folder stats start only on a complete emission.
            storage.listDirectory(path).collect { pl ->
                entries = pl.entries
                _ui.update {
                    it.copy(
                        loading = false,
                        complete = pl.complete,
                        error = pl.error,
                        truncated = pl.truncated,
                        hasMore = pl.hasMore,
                    )
                }
                rebuildVisibleList()
                if (pl.complete) enrichFolderStats()
            }
        }
    }

    fun reloadCurrent() {
        // Dropping the cached listing makes the following load fetch fresh data.
        storage.invalidatePath(_ui.value.path)
        load()
    }

    /**
     * IDs missing from the visible items are dropped; for example, {a, b} with only a listed
     * leaves {a}.
     */
    fun setSelectedIds(ids: Set<String>) {
        _ui.update { s ->
            val valid = s.items.map { it.id }.toHashSet()
            s.copy(selected = ids.filter { it in valid }.toSet())
        }
    }

    fun selectAll() {
        // Select every ID in the *currently visible* list, not the raw
        // loaded entries — so hidden/filtered files aren't silently included.
        _ui.update { it.copy(selected = it.items.map(FileEntry::id).toSet()) }
    }

    fun toggleSelection(id: String) {
        _ui.update { s ->
            val selected = s.selected.toMutableSet()
            // add returns false when the ID is already present, so the same call selects and
            // deselects.
            if (!selected.add(id)) selected.remove(id)
            s.copy(selected = selected)
        }
    }

    fun setViewMode(mode: DefaultView) {
        viewModeSet = true
        _ui.update { it.copy(viewMode = mode) }
        saveViewState()
        // The mode is also written as the global default, on top of the per-folder copy from
        // saveViewState.
        viewModelScope.launch { settings.setDefaultView(mode) }
    }

    fun setSort(sort: FileSort) {
        recentSortActive = true
        _ui.update { it.copy(sort = sort) }
        rebuildVisibleList()
        saveViewState()
        viewModelScope.launch { settings.setDefaultSort(sort) }
    }

    fun setGrouping(grouping: Grouping) {
        groupingSet = true
        _ui.update { it.copy(grouping = grouping) }
        rebuildVisibleList()
        saveViewState()
        viewModelScope.launch { settings.setGrouping(grouping) }
    }

    /** Pinned paths list first, in the order the sort gives them. */
    fun setPinnedPaths(paths: Set<String>) {
        pinnedPaths = paths
        rebuildVisibleList()
    }

    private fun saveViewState() {
        // With per-location memory off, only the global defaults written by the setters change.
        if (!persistPerLocation) return
        val s = _ui.value
        folderViews.put(s.path, PersistedLocation(s.viewMode, s.sort, s.grouping))
    }

    private fun rebuildVisibleList() {
        val s = _ui.value
        val filtered = if (s.showHidden) entries else entries.filter { !it.isHidden }
        // sortedBy is stable and false sorts before true, so pinned entries move to the front and
        // both parts keep FileSorter's order.
        val sorted = FileSorter.sort(filtered, s.sort).sortedBy { it.path !in pinnedPaths }
        // NONE yields a single unlabelled group; groupBy keeps keys in first-seen order.
        val groups = when (s.grouping) {
            Grouping.NONE -> listOf(EntryGroup(null, sorted))
            else -> sorted.groupBy { groupLabel(it, s.grouping) }
                .map { (label, items) -> EntryGroup(label, items) }
        }
        _ui.update { it.copy(items = sorted, groups = groups) }
    }

    // Groups appear in the order their first entry appears in the sorted list.
    private fun groupLabel(entry: FileEntry, grouping: Grouping): String = when (grouping) {
        Grouping.NONE -> ""
        // An empty name is labelled "#"; "report.pdf" becomes "R".
        Grouping.FIRST_LETTER -> entry.name.firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        // The category name is lowercased and its first letter capitalised, so IMAGE would read
        // "Image".
        Grouping.TYPE -> if (entry.isDirectory) "Folders"
            else entry.category.name.lowercase().replaceFirstChar { it.uppercase() }
        Grouping.DATE -> relativeDateLabel(entry.lastModified)
    }

    private fun relativeDateLabel(ts: Long): String {
        // A zero or negative timestamp counts as unknown and falls into "Earlier".
        if (ts <= 0L) return "Earlier"
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ts }
        return when {
            // Year and day-of-year are compared, so "Today" means the same calendar day in the
            // default time zone, not the last 24 hours.
            now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) -> "Today"
            // now is cloned because add mutates the Calendar; Calendar handles the year boundary,
            // so January 1 steps back to December 31 of the previous year.
            now.clone().let {
                (it as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
            }.let {
                it.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                    it.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
            } -> "Yesterday"
            // This is a rolling seven days from the current time of day, not a calendar week: at
            // 10:00 Friday, last Friday at 11:00 counts and 09:00 does not. Today and Yesterday
            // are tested first.
            then.after(now.clone().let {
                (it as Calendar).apply { add(Calendar.DAY_OF_YEAR, -7) }
            }) -> "This week"
            else -> "Earlier"
        }
    }

    fun clearSelection() {
        _ui.update { it.copy(selected = emptySet()) }
    }

    fun cutOrCopy(move: Boolean, onMessage: (Boolean, String) -> Unit) {
        val paths = _ui.value.selected.toList()
        // With nothing selected, the clipboard is untouched and the callback is not invoked.
        if (paths.isEmpty()) return
        if (move) clipboard.cut(paths) else clipboard.copy(paths)
        clearSelection()
        onMessage(true, if (move) "Cut ${paths.size} item(s). Open a folder and paste." else "Copied ${paths.size} item(s). Open a folder and paste.")
    }

    fun create(name: String, isFolder: Boolean, onMessage: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            // The parent is read when the coroutine runs, so it is the folder shown at that
            // moment.
            val parent = _ui.value.path
            val result = if (isFolder) fileOps.createFolder(parent, name) else fileOps.createFile(parent, name)
            if (result.isSuccess) {
                onMessage(true, "Created \"$name\"")
                reloadCurrent()
            } else {
                // The exception's message is shown when present; otherwise a generic text is used.
                onMessage(false, result.exceptionOrNull()?.message ?: "Couldn't create \"$name\"")
            }
        }
    }

    fun rename(path: String, newName: String, onMessage: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val result = fileOps.rename(path, newName)
            if (result.isSuccess) {
                onMessage(true, "Renamed to \"$newName\"")
                reloadCurrent()
            } else {
                onMessage(false, result.exceptionOrNull()?.message ?: "Rename failed")
            }
        }
    }

    /**
     * Batch find-and-replace rename. [find] is a regex; matches in each
     * filename are replaced with [replace] (supports `$1` capture groups).
     * Files whose new names are blank or unchanged are skipped.
     */
    fun batchRename(
        paths: List<String>,
        find: String,
        replace: String,
        onDone: (String) -> Unit,
    ) {
        val regex = runCatching { Regex(find) }.getOrNull()
        // An invalid pattern is reported at once, before any coroutine starts or any file is
        // touched.
        if (regex == null) { onDone("Invalid pattern"); return }
        viewModelScope.launch {
            var renamed = 0
            for (p in paths) {
                val f = java.io.File(p)
                // replace can throw for a bad group reference such as $9 with fewer groups; the
                // original name is then kept, and the next line skips the file. For example, find
                // "IMG_(\d+)" with replace "photo_$1" turns "IMG_0042.jpg" into "photo_0042.jpg".
                val newName = runCatching { f.name.replace(regex, replace) }.getOrDefault(f.name)
                if (newName.isBlank() || newName == f.name) continue
                val result = fileOps.rename(p, newName)
                // A failed rename is only left out of the count; the loop goes on with the next
                // path.
                if (result.isSuccess) renamed++
            }
            onDone("Renamed $renamed file(s)")
            // Selection is cleared and the folder reloaded once, after every path has been tried.
            clearSelection()
            reloadCurrent()
        }
    }

    /**
     * Delete every path the user has selected, moving the items to the
     * recycle bin when `useRecycleBin` is true and deleting them otherwise.
     */
    fun deleteSelected(onResult: (Boolean, String) -> Unit) {
        // The selection is snapshotted here, so later selection changes don't affect this delete.
        val paths = _ui.value.selected.toList()
        deletePaths(paths, onResult)
    }

    /**
     * Deletes [paths], moving them to the recycle bin when it is enabled.
     * A status message is shown while the operation runs.
     */
    fun deletePaths(paths: List<String>, onResult: (Boolean, String) -> Unit) {
        // An empty list returns without a status message or a callback.
        if (paths.isEmpty()) return
        // The recycle choice is fixed at call time; a settings change during the job doesn't
        // switch modes.
        val recycle = _ui.value.useRecycleBin
        _messages.value = if (recycle) "Moving to recycle bin…" else "Deleting…"
        deleteJob = viewModelScope.launch {
            try {
                if (recycle) {
                    // The reported count comes from the recycle bin, so it may differ from
                    // paths.size.
                    recycleBin.trash(paths).fold(
                        onSuccess = { count ->
                            storage.invalidatePaths(paths)
                            onResult(true, "Moved $count item(s) to recycle bin")
                            clearSelection(); reloadCurrent()
                        },
                        onFailure = { onResult(false, it.message ?: "Delete failed") },
                    )
                } else {
                    fileOps.delete(paths).fold(
                        onSuccess = {
                            storage.invalidatePaths(paths)
                            onResult(true, "Deleted ${paths.size} item(s)")
                            clearSelection(); reloadCurrent()
                        },
                        onFailure = { onResult(false, it.message ?: "Delete failed") },
                    )
                }
            } finally { _messages.value = null }
        }
    }

    /**
     * Fills in size and child count for up to 120 folders in [entries]
     * that have no child count yet, publishing results every 6 folders.
     * A newer run supersedes a running one.
     */
    fun enrichFolderStats() {
        enrichJob?.cancel()
        // The captured value goes stale as soon as load or another enrich run bumps the counter.
        val generation = ++enrichGeneration
        // withIndex keeps each folder's position in entries, so its result can be written back in
        // place.
        val targets = entries.withIndex()
            .filter { it.value.isDirectory && it.value.childCount == null }
            .take(120)
        if (targets.isEmpty()) return
        enrichJob = viewModelScope.launch {
            // Working copy taken when the job starts; the target indices refer to positions in
            // this list.
            val updated = entries.toMutableList()
            var pending = 0
            for ((idx, f) in targets) {
                // A failed or null stats lookup skips that folder and leaves it unenriched.
                val stats = runCatching { storage.folderStats(f.path) }.getOrNull() ?: continue
                // Checked after the suspending call, so a run superseded while it waited publishes
                // nothing.
                if (enrichGeneration != generation) return@launch
                updated[idx] = f.copy(
                    sizeBytes = stats.bytes,
                    childCount = stats.items.takeIf { it >= 0 },
                )
                // With 14 targets, results are published after 6 and 12 folders, and the last 2 by
                // the block after the loop.
                if (++pending >= 6) {
                    entries = updated.toList()
                    rebuildVisibleList()
                    pending = 0
                }
            }
            if (enrichGeneration == generation && pending > 0) {
                entries = updated.toList()
                rebuildVisibleList()
            }
        }
    }

    fun consumeStatusMessage() {
        // Cancelling the delete job also skips its callback and reload if they have not yet run.
        deleteJob?.cancel()
        _messages.value = null
    }
    /**
     * Delegates to the extractor, which decides support from the name alone.
     */
    fun isSupportedArchive(name: String): Boolean = archiveExtractor.isSupportedArchive(name)
}

package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import com.elmedor.fylofilemanager.data.transfer.TransferManager
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State + operations for the dual-pane screen (one instance, both panes).
 *
 * Each pane browses its own folder with its own tabs and selection.
 * Transfers between panes go through the shared [TransferManager]; a pane
 * showing the destination folder reloads once its transfer completes.
 */
class DualPaneViewModel(
    private val storage: StorageRepository,
    private val fileOps: FileOperations,
    private val transferManager: TransferManager,
    private val recycleBin: RecycleBin,
    private val settings: SettingsRepository,
    startPath: String?,
) : ViewModel() {

    private val defaultPath = storage.homePath
    /**
     * A null or blank start path falls back to the external root.
     */
    private val startPath = startPath?.takeIf { it.isNotBlank() } ?: defaultPath

    /**
     * Pane 0 opens at the start path and pane 1 at the external root.
     */
    private val state = MutableStateFlow(
        DualPaneState(
            panes = listOf(
                PaneState(tabs = listOf(this.startPath)),
                PaneState(tabs = listOf(defaultPath)),
            ),
        ),
    )
    val stateFlow: StateFlow<DualPaneState> = state.asStateFlow()

    // Per-pane folder-stats jobs (stats for a folder's children arrive after its list).
    private val paneJobs = arrayOfNulls<Job>(2)

    // Ids of completed transfers that were already handled.
    private val handledTransferIds = HashSet<String>()

    init {
        navigatePane(0, this.startPath)
        navigatePane(1, defaultPath)

        // Reload every pane showing the destination folder of a newly
        // completed transfer, or, after a move, one of its source folders.
        viewModelScope.launch {
            // Each batch can repeat transfers already seen, so completed ids are remembered to
            // reload only once per transfer. Folders are matched by exact string equality with
            // destDir.
            transferManager.transfers.collect { batch ->
                batch.filter { it.status == TransferStatus.COMPLETED && it.id !in handledTransferIds }
                    .forEach { item ->
                        handledTransferIds += item.id
                        state.value.panes.forEachIndexed { index, pane ->
                            // A move also empties the panes showing the folders it came from.
                            val isSource = item.type == TransferKind.MOVE && item.sources.any { File(it).parent == pane.activeTitle }
                            if (pane.activeTitle == item.destDir || isSource) reloadPane(index)
                        }
                    }
            }
        }
    }

    // ── Selection ────────────────────────────────────────────────────────────

    fun toggleSelection(pane: Int, path: String) = state.update { current ->
        current.copy(
            panes = current.panes.mapIndexed { index, p ->
                if (index != pane) p else {
                    val next = p.selection.toMutableSet()
                    // add returns false when the path is present, which makes this a toggle.
                    if (!next.add(path)) next.remove(path)
                    p.copy(selection = next)
                }
            },
        )
    }

    // ── Tabs ─────────────────────────────────────────────────────────────────

    /** Switches [pane] to its tab [index], dropping the listing and the
     *  selection, then reloads the pane. */
    fun selectTab(pane: Int, index: Int) {
        // An unknown pane, an out-of-range tab or the current tab is a no-op with no reload.
        val ui = state.value.panes.getOrNull(pane) ?: return
        if (index !in ui.tabs.indices) return
        if (index == ui.activeTab) return
        state.update { current ->
            current.copy(panes = current.panes.mapIndexed { i, p ->
                if (i == pane) p.copy(activeTab = index, entries = emptyList(), selection = emptySet()) else p
            })
        }
        loadPane(pane)
    }

    fun clearSelection(pane: Int) = state.update { current ->
        current.copy(
            panes = current.panes.mapIndexed { index, p ->
                if (index != pane) p else p.copy(selection = emptySet())
            },
        )
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    fun navigatePane(pane: Int, path: String) {
        // Single-pane mirrors every navigation across both tab sets.
        val targets = if (state.value.singlePane) listOf(0, 1) else listOf(pane)
        state.update { current ->
            current.copy(
                panes = current.panes.mapIndexed { index, p ->
                    if (index !in targets) p else {
                        // Navigation overwrites the active tab rather than adding one. activeTab
                        // is clamped in case it points past the list; an empty list gets the path
                        // as its only tab.
                        val tabs = p.tabs.toMutableList()
                        if (tabs.isEmpty()) tabs.add(path)
                        else tabs[p.activeTab.coerceIn(0, tabs.lastIndex)] = path
                        p.copy(tabs = tabs, loading = true, error = null, selection = emptySet())
                    }
                },
            )
        }
        targets.forEach { loadPane(it) }
    }

    /** The peer of [pane] in the two-pane layout. */
    fun otherPane(pane: Int): Int = if (pane == 0) 1 else 0

    fun setActivePane(pane: Int) = state.update {
        // A pane out of range or already focused leaves the state untouched.
        if (it.focusedIndex != pane && pane in it.panes.indices) it.copy(focusedIndex = pane) else it
    }

    /** Reloads [pane] without the loading indicator. */
    fun loadPaneQuietly(pane: Int) = loadPane(pane, silent = true)

    fun reloadPane(pane: Int) = loadPane(pane)

    fun goToParent(pane: Int) {
        val current = state.value.panes[pane].activeTitle
        // At a filesystem root there is no parent, so nothing happens.
        val parent = File(current).parentFile ?: return
        navigatePane(pane, parent.absolutePath)
    }

    // ── Tab history ──────────────────────────────────────────────────────────
    // Each pane keeps its folders as tabs; the active tab is the pane's
    // current folder.

    /** Opens the current folder as a new tab (6-tab cap). */
    fun pushHistory(pane: Int) {
        val ui = state.value.panes.getOrNull(pane) ?: return
        // A pane holds at most 6 tabs; further pushes are ignored.
        if (ui.tabs.size >= 6) return
        // The new tab repeats the current folder and becomes active at the old size, e.g. 2 tabs
        // gives index 2. The folder is unchanged, so there is no reload.
        state.update { current ->
            current.copy(
                panes = current.panes.mapIndexed { index, p ->
                    if (index != pane) p else p.copy(
                        tabs = p.tabs + p.activeTitle,
                        activeTab = p.tabs.size,
                        selection = emptySet(),
                    )
                },
            )
        }
    }

    fun removeFromHistory(pane: Int, index: Int) {
        val ui = state.value.panes.getOrNull(pane) ?: return
        // The last tab can never be removed.
        if (ui.tabs.size <= 1 || index !in ui.tabs.indices) return
        val wasActive = index == ui.activeTab
        state.update { current ->
            current.copy(
                panes = current.panes.mapIndexed { i, p ->
                    if (i != pane) p else {
                        val tabs = p.tabs.toMutableList()
                        tabs.removeAt(index)
                        // With tabs [A, B, C]: active 2, removing 0 gives active 1 (still C).
                        // Removing active 2 gives 1 (B). Removing active 1 keeps index 1, now C.
                        p.copy(
                            tabs = tabs,
                            activeTab = if (p.activeTab > index) p.activeTab - 1
                            else if (p.activeTab == index) p.activeTab.coerceAtMost(tabs.lastIndex)
                            else p.activeTab,
                            selection = emptySet(),
                        )
                    }
                },
            )
        }
        // Only removing the active tab changes the folder shown, so only then is the pane
        // reloaded.
        if (wasActive) loadPane(pane)
    }

    // ── Operations the sheets run straight off the ViewModel ─────────────────

    /** True when [sourcePath]'s parent is [targetPane]'s folder. */
    fun isInTargetFolder(targetPane: Int, sourcePath: String): Boolean =
        File(sourcePath).parent == getPanePath(targetPane)

    /**
     * Null for a pane number out of range.
     */
    fun getPanePath(targetPane: Int): String? = state.value.panes.getOrNull(targetPane)?.activeTitle

    /** Swaps in the stat-enriched entries, if [pane] still shows [folder]. */
    private fun applyFolderStats(pane: Int, folder: String, found: Map<String, FileItem>) {
        // Entries with no stats in found are kept unchanged.
        state.update { current ->
            current.copy(
                panes = current.panes.mapIndexed { index, p ->
                    if (index != pane || p.activeTitle != folder) p else
                        p.copy(
                            entries = p.entries.map { entry -> found[entry.path] ?: entry },
                        )
                },
            )
        }
    }

    /** Queues a copy or move of [sources] into [dest], clearing [fromPane]'s
     *  selection, and reports the result. */
    fun queueTransfer(
        fromPane: Int,
        sources: List<String>,
        dest: String,
        move: Boolean,
        decisions: Map<String, ConflictDecision>,
        onResult: (String) -> Unit,
    ) {
        // The selection is cleared even when there is nothing to send.
        clearSelection(fromPane)
        if (sources.isEmpty()) { onResult("Nothing to send"); return }
        transferManager.enqueueTransfer(
            if (move) TransferKind.MOVE else TransferKind.COPY,
            sources, dest, decisions,
        )
        // One source shows its file name; three show "3 items".
        val label = if (sources.size == 1) File(sources.first()).name else "${sources.size} items"
        onResult("Queued ${if (move) "move" else "copy"} of $label")
    }

    /** Rename [path] in [pane], then refresh that pane and report the result. */
    fun renameEntry(pane: Int, path: String, newName: String, onClip: (String) -> Unit) {
        viewModelScope.launch {
            // The pane reloads before the result is reported.
            fileOps.rename(path, newName)
                .onSuccess {
                    reloadPane(pane)
                    onClip("Renamed")
                }
                .onFailure { onClip(it.message ?: "Could not rename") }
        }
    }

    /** Select every entry in [pane]. */
    fun selectAll(pane: Int) = state.update { current ->
        current.copy(
            panes = current.panes.mapIndexed { index, p ->
                if (index != pane) p else p.copy(selection = p.entries.map { it.path }.toSet())
            },
        )
    }

    /** The selection of [fromPane] minus rows already in the other pane's
     *  folder, paired with that folder. Null when nothing is left to send. */
    fun getTransferSelection(fromPane: Int): Pair<List<String>, String>? {
        val ui = state.value.panes.getOrNull(fromPane) ?: return null
        val destDir = state.value.panes.getOrNull(otherPane(fromPane))
            ?.activeTitle ?: return null
        // Rows already in the destination folder are dropped. If every row is dropped, this
        // returns null.
        val sources = ui.selection.filterNot { File(it).parent == destDir }
        if (sources.isEmpty()) return null
        return sources to destDir
    }

    /** Send [path] to the recycle bin, or delete it permanently, per settings. */
    fun deleteEntry(pane: Int, path: String, onResult: (String) -> Unit) {
        // Read before launching, so the result message always matches the branch that ran.
        val useBin = settings.cachedSettings.recycleEnabled
        viewModelScope.launch {
            // map { } turns the trash result into the same Result<Unit> type that delete returns.
            val result = if (useBin) recycleBin.trash(listOf(path)).map { } else fileOps.delete(listOf(path))
            result
                .onSuccess {
                    // Paths are invalidated before the reload that lists them again.
                    storage.invalidatePaths(listOf(path))
                    reloadPane(pane)
                    onResult(if (useBin) "Moved to recycle bin" else "Deleted")
                }
                .onFailure { onResult(it.message ?: "Could not delete") }
        }
    }

    /** Send the selection to the recycle bin, or delete it permanently, per settings. */
    fun deleteSelection(pane: Int, onResult: (String) -> Unit) {
        // A missing pane counts as an empty selection.
        val paths = state.value.panes.getOrNull(pane)?.selection?.toList() ?: emptyList()
        if (paths.isEmpty()) { onResult("Nothing selected"); return }
        val useBin = settings.cachedSettings.recycleEnabled
        viewModelScope.launch {
            val result = if (useBin) recycleBin.trash(paths).map { } else fileOps.delete(paths)
            result
                .onSuccess {
                    storage.invalidatePaths(paths)
                    clearSelection(pane)
                    reloadPane(pane)
                    // The other pane is reloaded too, in case it shows the same folder.
                    reloadPane(otherPane(pane))
                    onResult(
                        if (useBin) {
                            if (paths.size == 1) "Moved to recycle bin" else "Moved ${paths.size} items to recycle bin"
                        } else {
                            if (paths.size == 1) "Deleted" else "Deleted ${paths.size} items"
                        },
                    )
                }
                .onFailure { onResult(it.message ?: "Could not delete") }
        }
    }

    /** Zip [entryPath] into the pane's current folder as [zipName], then refresh the pane. */
    fun compressEntry(pane: Int, entryPath: String, zipName: String, onClip: (String) -> Unit) {
        viewModelScope.launch {
            // The folder is read when the coroutine runs, not when the call is made.
            val dest = state.value.panes[pane].activeTitle
            fileOps.compressToZip(listOf(entryPath), dest, zipName)
                .onSuccess { zipPath ->
                    reloadPane(pane)
                    onClip("Created ${File(zipPath).name}")
                }
                .onFailure { onClip(it.message ?: "Could not compress") }
        }
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    fun setSplitFraction(fraction: Float) = state.update {
        // Neither pane can go below 20% of the split; 0.9 becomes 0.8.
        it.copy(splitFraction = fraction.coerceIn(0.2f, 0.8f))
    }

    /** Wide layouts split vertically, narrow ones horizontally. Ignored once
     *  the user has flipped the toggle. */
    fun setWideLayout(wide: Boolean) = state.update {
        val preferred = if (wide) SplitOrientation.VERTICAL else SplitOrientation.HORIZONTAL
        // Once the user has toggled orientation, width changes no longer move it.
        val effective = if (it.orientationOverridden) it.orientation else preferred
        if (effective == it.orientation) it else it.copy(orientation = effective)
    }

    /** Exchange the panes wholesale — selections and tab stacks ride
     *  along. The fraction flips too, so each pane keeps its share. */
    fun swapPanes() = state.update {
        // Fraction 0.3 becomes 0.7, so each pane keeps its size after the swap.
        if (it.panes.size != 2) it else it.copy(
            panes = listOf(it.panes[1], it.panes[0]),
            splitFraction = (1f - it.splitFraction).coerceIn(0.2f, 0.8f),
            // Focus follows the pane, not the position.
            focusedIndex = otherPane(it.focusedIndex),
        )
    }

    fun toggleOrientation() = state.update {
        it.copy(
            orientation = if (it.orientation == SplitOrientation.VERTICAL) SplitOrientation.HORIZONTAL
            else SplitOrientation.VERTICAL,
            orientationOverridden = true,
        )
    }

    /** Toggles single-pane mode. Collapsing points both panes at pane 0's
     *  folder so the two never diverge. */
    fun toggleSinglePane() {
        val collapsing = !state.value.singlePane
        state.update { it.copy(singlePane = collapsing) }
        // Single-pane is already on here, so this navigation targets both panes and reloads pane 0
        // too. Expanding changes no folders.
        if (collapsing) navigatePane(1, state.value.panes[0].activeTitle)
    }

    // ── Internals ────────────────────────────────────────────────────────────

    private fun loadPane(pane: Int, silent: Boolean = false) {
        // A missing pane or a blank folder skips the load.
        val path = state.value.panes.getOrNull(pane)?.activeTitle?.takeIf { it.isNotBlank() } ?: return
        // Stops stats for the old listing before this load starts.
        paneJobs.getOrNull(pane)?.cancel()
        state.update { current ->
            current.copy(
                panes = current.panes.mapIndexed { index, p ->
                    if (index != pane) p else
                        if (silent) p.copy(refreshing = true) else p.copy(loading = true, error = null)
                },
            )
        }
        viewModelScope.launch {
            val result = storage.listOnce(path)
            // Folders first, then by name.
            val sorted = result.entries.sortedWith(compareBy<FileItem> { !it.isDirectory }.thenBy { it.name.lowercase() })
            state.update { current ->
                current.copy(
                    panes = current.panes.mapIndexed { index, p ->
                        // The user may have navigated away while reading — only
                        // apply a batch the pane still wants.
                        if (index != pane || p.activeTitle != path) p else
                            p.copy(
                                entries = sorted,
                                loading = false,
                                refreshing = false,
                                error = result.error,
                            )
                    },
                )
            }
            // Runs even if the pane moved on meanwhile; applyFolderStats drops results for a
            // folder no longer shown.
            enrichFolderStats(pane, path, sorted)
        }
    }

    private fun enrichFolderStats(pane: Int, path: String, entries: List<FileItem>) {
        // paneJobs holds exactly two slots; other pane numbers get no stats.
        if (pane !in 0..paneJobs.lastIndex) return
        paneJobs[pane]?.cancel()
        // Only folders still lacking a child count are read, at most 120 per load.
        val pending = entries.filter { it.isDirectory && it.childCount == null }.take(120)
        // The previous job is already cancelled, so an empty list leaves no stats job for this
        // pane.
        if (pending.isEmpty()) return
        paneJobs[pane] = viewModelScope.launch {
            // Accumulates across flushes; each flush passes a toMap copy so later writes don't
            // touch published state.
            val found = HashMap<String, FileItem>()
            // Counts successful reads only, since failed folders are skipped before the increment.
            var sinceFlush = 0
            for (entry in pending) {
                // A folder whose stats throw or come back null is skipped; the rest still run.
                val s = runCatching { storage.folderStats(entry.path) }.getOrNull() ?: continue
                // A negative item count is stored as null, so that folder stays pending on the
                // next load.
                found[entry.path] = entry.copy(
                    sizeBytes = s.bytes,
                    childCount = s.items.takeIf { it >= 0 },
                )
                // Publish in batches of six.
                if (++sinceFlush >= 6) { applyFolderStats(pane, path, found.toMap()); sinceFlush = 0 }
            }
            // Flushes the remainder. With 14 successful reads, stats apply after 6, after 12, then
            // here with all 14.
            if (sinceFlush > 0) applyFolderStats(pane, path, found.toMap())
        }
    }

}

/*
 * Finds storage cleanup candidates, shows them as sections of files or duplicate groups, tracks
 * which paths the user selected, and deletes or trashes that selection. Creating the ViewModel
 * starts a scan. The scan walks the filesystem once, shows the quick sections at once, and swaps
 * in each slower section as it finishes. Every swap, and the pruning after a clean, goes through
 * withSizes. That refreshes the shared size map, which the toggle methods then read to total the
 * selection. All state goes out through uiState as immutable CleanerState copies written with
 * update.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.fileops.FileOperations
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemoryCleanerViewModel(
    private val storage: StorageRepository,
    private val recycleBin: RecycleBinRepository,
    private val fileOps: FileOperations,
    private val settings: SettingsRepository,
    private val scanner: StorageCleanupScanner,
) : ViewModel() {
    private val state = MutableStateFlow(CleanerState())
    val uiState: StateFlow<CleanerState> = state.asStateFlow()

    /** Path → size in bytes of every file listed in the current sections, rebuilt by [withSizes]. */
    @Volatile
    private var sizes: Map<String, Long> = emptyMap()

    /**
     * Kept so that scan can cancel a scan that is still running before it starts a new one.
     */
    private var scanJob: Job? = null

    init {
        scan()
    }

    /**
     * Rebuilds [sizes] from the sections, drops selected paths that are no
     * longer listed, and recomputes the selection's byte total and the
     * reclaimable total (every surfaced file, each path counted once).
     */
    private fun CleanerState.withSizes(): CleanerState {
        // Keys are paths, so a path listed in two places is stored once, with the size from the
        // last place visited.
        val all = HashMap<String, Long>()
        for (section in sections) {
            for (file in section.files) {
                all[file.path] = file.sizeBytes.coerceAtLeast(0L)
            }
            for (group in section.groups) {
                all[group.keeper.path] = group.keeper.sizeBytes.coerceAtLeast(0L)
                for (copy in group.others) {
                    all[copy.path] = copy.sizeBytes.coerceAtLeast(0L)
                }
            }
        }
        // This writes a field from inside the update lambdas that call this method, so toggles
        // read the sizes of the sections most recently rebuilt here.
        sizes = all
        val pathSizes = HashMap<String, Long>()
        for (section in sections) {
            for (file in section.allFiles) {
                pathSizes[file.path] = file.sizeBytes.coerceAtLeast(0L)
            }
        }
        // Selected paths that are no longer listed are dropped. For example, after a clean removes
        // "/a", "/a" leaves the selection, so it cannot count toward selectedBytes.
        val selected = selected.filterTo(HashSet()) { it in all }
        return copy(
            selected = selected,
            selectedBytes = selected.sumOf { all[it] ?: 0L },
            reclaimableBytes = pathSizes.values.sum(),
        )
    }

    /** Total size in bytes of [paths], as far as [sizes] knows them. */
    private fun selectedBytesOf(paths: Set<String>): Long {
        // The volatile field is read once, so every path in this sum is looked up in the same map,
        // even if withSizes swaps it partway through.
        val known = sizes
        return paths.sumOf { known[it] ?: 0L }
    }

    /**
     * Throttled progress sink for [SectionKind]s that report through a
     * scanner `onProgress` callback: only the final report, or one at least
     * 1% further along than the last applied one, gets published.
     */
    private fun progressReporter(vararg kinds: SectionKind): (done: Int, total: Int) -> Unit {
        // Starting at -1 makes the first report publish. With total=500 the step is max(5,1)=5, so
        // done=4 publishes (4-(-1)=5), then done=9, and so on; done=500 publishes no matter the
        // step.
        val reported = AtomicInteger(-1)
        return { done, total ->
            val last = reported.get()
            if (done >= total || done - last >= max(total / 100, 1)) {
                // If two callbacks read the same last value, only the one whose compareAndSet
                // succeeds publishes, so a step is not published twice.
                if (reported.compareAndSet(last, done)) {
                    state.update { current ->
                        val sections = current.sections.map { section ->
                            if (section.kind in kinds && section.isLoading) {
                                section.copy(progressDone = done, progressTotal = total)
                            } else {
                                section
                            }
                        }
                        current.copy(sections = sections)
                    }
                }
            }
        }
    }

    private fun replaceSection(section: CleanSection) {
        state.update { current ->
            current.copy(
                sections = current.sections.map { if (it.kind == section.kind) section else it },
            ).withSizes()
        }
    }

    private fun scan() {
        // The fresh CleanerState also clears the selection and the expanded set from any earlier
        // scan.
        scanJob?.cancel()
        sizes = emptyMap()
        state.value = CleanerState(scanning = true)
        scanJob = viewModelScope.launch {
            val scanStart = System.currentTimeMillis()

            // 1. Walk the filesystem once. Everything below reads it.
            val files = scanner.walk(settings.cachedSettings.analyzerExcludedFolders)

            // 2. Quick kinds listed immediately, the others still loading.
            val quick = scanner.quickSections(files, scanStart)
            // Every kind gets a section, with a loading placeholder where no quick result exists,
            // so the progress reporters and replaceSection have a matching entry to update.
            val sections = SectionKind.entries.map { kind ->
                val items = quick[kind]
                if (items != null) {
                    CleanSection(kind = kind, files = items)
                } else {
                    CleanSection(kind = kind, isLoading = true)
                }
            }
            state.update { it.copy(scanning = false, sections = sections).withSizes() }

            // 3. The slower kinds: installed APKs and duplicates run concurrently
            //    with the photo analysis; similar photos are grouped once the
            //    duplicates' copies are known.
            coroutineScope {
                launch {
                    val apks = scanner.installedApkFiles(files)
                    replaceSection(CleanSection(kind = SectionKind.INSTALLED_APKS, files = apks))
                }

                val duplicatesDeferred = async {
                    val groups = scanner.duplicates(
                        files,
                        onProgress = progressReporter(SectionKind.DUPLICATES),
                    )
                    replaceSection(CleanSection(kind = SectionKind.DUPLICATES, groups = groups))
                    groups
                }

                // This runs in the scan coroutine itself, alongside the two child coroutines
                // started above.
                val photos = scanner.analysePhotos(
                    files,
                    onProgress = progressReporter(SectionKind.BLURRY_PHOTOS, SectionKind.SIMILAR_PHOTOS),
                )
                replaceSection(
                    CleanSection(kind = SectionKind.BLURRY_PHOTOS, files = scanner.blurryPhotos(photos)),
                )

                val groups = duplicatesDeferred.await()
                // Only the non-keeper copies are passed on, so photos that will be removed as
                // duplicates are not offered again as similar; keepers stay eligible.
                val duplicateCopies = groups.flatMap { group -> group.others.map { it.path } }.toSet()
                val similar = withContext(Dispatchers.Default) {
                    scanner.groupSimilarPhotos(photos, duplicateCopies)
                }
                replaceSection(CleanSection(kind = SectionKind.SIMILAR_PHOTOS, groups = similar))
            }
        }
    }

    /**
     * If every path in the section is already selected, all of them are deselected; otherwise all
     * are selected. An unknown kind leaves the state unchanged, and an empty section adds nothing.
     */
    fun toggleSection(kind: SectionKind) {
        state.update { current ->
            val keys = current.sections.find { it.kind == kind }?.allFiles?.map { it.path }
                ?: return@update current
            val next = current.selected.toMutableSet()
            if (keys.isNotEmpty() && keys.all { it in next }) {
                next.removeAll(keys.toSet())
            } else {
                next.addAll(keys)
            }
            current.copy(selected = next, selectedBytes = selectedBytesOf(next))
        }
    }

    fun toggleRow(path: String) {
        state.update { current ->
            val next = current.selected.toMutableSet()
            // add returns false when the path is already present, and then the path is removed
            // instead.
            if (!next.add(path)) next.remove(path)
            current.copy(selected = next, selectedBytes = selectedBytesOf(next))
        }
    }

    fun toggleExpanded(kind: SectionKind) {
        state.update { current ->
            val next = if (kind in current.expanded) current.expanded - kind else current.expanded + kind
            current.copy(expanded = next)
        }
    }

    fun usesRecycleBin(): Boolean = settings.cachedSettings.recycleEnabled

    /**
     * Counts the duplicate groups whose keeper and every copy are all selected, so cleaning would
     * leave no copy of them. Returns 0 if there is no duplicates section.
     */
    fun selectedDuplicateGroupCount(): Int {
        val current = state.value
        val section = current.sections.find { it.kind == SectionKind.DUPLICATES } ?: return 0
        return section.groups.count { group ->
            group.keeper.path in current.selected && group.others.all { it.path in current.selected }
        }
    }

    fun clean(onDone: (CleanResult) -> Unit) {
        val snapshot = state.value
        val paths = snapshot.selected.toList()
        // An empty selection or a clean already running makes this call do nothing.
        if (paths.isEmpty() || snapshot.cleaning) return
        // The setting is read once here, so the result reported below matches the mode actually
        // used.
        val useBin = settings.cachedSettings.recycleEnabled
        state.update { it.copy(cleaning = true) }
        viewModelScope.launch {
            val result = if (useBin) recycleBin.trash(paths) else fileOps.delete(paths).map { paths.size }

            // Paths that no longer exist leave the storage cache and the listed sections.
            val removed = withContext(Dispatchers.IO) { paths.filterNotTo(HashSet()) { File(it).exists() } }
            if (removed.isNotEmpty()) {
                storage.invalidatePaths(removed)
            }
            state.update { current ->
                current.copy(
                    sections = current.sections.map { section -> section.removeGoneEntries(removed) },
                    selected = current.selected - removed,
                    cleaning = false,
                ).withSizes()
            }

            // A trash reports the repository's count, a delete reports how many paths are now
            // gone, and a failed result reports its exception message.
            onDone(
                result.fold(
                    onSuccess = { count ->
                        if (useBin) CleanResult.Trashed(count) else CleanResult.Removed(removed.size)
                    },
                    onFailure = { CleanResult.Failed(it.message) },
                ),
            )
        }
    }
}

/*
 * Gathers the state of a Labs screen into one LabsUiState stream and routes user actions to the
 * services behind it. The screen's state merges settings, the active transfer count, model
 * download and indexing states from both semantic engines, and storage diagnostics. Each of these
 * sources is watched by its own collector started in init. Toggles go to SettingsHolder, and model
 * and index actions go straight to the two search engines. The benchmark and maintenance jobs run
 * on Dispatchers.Default under a shared busy flag, and their outcome is reported through the
 * messages stream.
 */
package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.data.transfer.TransferManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LabsViewModel(
    private val labs: SettingsHolder,
    private val storage: StorageRepository,
    private val clearContentCache: () -> Unit,
    private val semanticSearch: SemanticSearchEngine,
    private val imageSemanticSearch: ImageSemanticSearchEngine,
    transferManager: TransferManager
) : ViewModel() {
    /**
     * The state is seeded from the current snapshot values, so uiState holds real data before the
     * collectors in init deliver their first emission.
     */
    private val state = MutableStateFlow(
        LabsUiState(
            settings = labs.currentSettings(),
            semanticDownload = semanticSearch.modelState.value,
            semanticState = semanticSearch.state.value,
            imageDownload = imageSemanticSearch.modelState.value,
            imageState = imageSemanticSearch.indexingState.value
        )
    )
    val uiState: StateFlow<LabsUiState> = state.asStateFlow()
    /**
     * There is no replay, so a message emitted while nothing is collecting is dropped. The buffer
     * of two lets emit return without waiting for a slow collector.
     */
    private val messageChannel = MutableSharedFlow<String>(extraBufferCapacity = 2)
    val messages: SharedFlow<String> = messageChannel.asSharedFlow()

    init {
        // Every collector lives as long as viewModelScope. collectLatest cancels an unfinished
        // handler when a newer value arrives.
        viewModelScope.launch { labs.settingsFlow().collectLatest { value -> state.update { it.copy(settings = value) } } }
        viewModelScope.launch {
            // Only entries that are not finished are counted: for example, three transfers with
            // one finished gives activeTransfers = 2.
            transferManager.transfers.collectLatest { entries ->
                state.update { current -> current.copy(activeTransfers = entries.count { !it.isFinished }) }
            }
        }
        // refreshDiagnostics launches its own coroutine, so a newer change version cancelling this
        // handler does not cancel a diagnostics read already in flight.
        viewModelScope.launch { storage.changeVersion.collectLatest { refreshDiagnostics() } }
        viewModelScope.launch { semanticSearch.modelState.collectLatest { value -> state.update { it.copy(semanticDownload = value) } } }
        viewModelScope.launch { semanticSearch.state.collectLatest { value -> state.update { it.copy(semanticState = value) } } }
        viewModelScope.launch { imageSemanticSearch.modelState.collectLatest { value -> state.update { it.copy(imageDownload = value) } } }
        viewModelScope.launch { imageSemanticSearch.indexingState.collectLatest { value -> state.update { it.copy(imageState = value) } } }
        refreshDiagnostics()
    }

    /**
     * Turning indexing off also drops the document-content cache, while turning it on leaves the
     * cache alone.
     */
    fun setIndexingEnabled(value: Boolean) {
        labs.setIndexingEnabled(value)
        if (!value) clearContentCache()
    }
    fun setSearchMode(value: SearchMode) = labs.setSearchMode(value)
    fun setSemanticEnabled(value: Boolean) = labs.setSemanticEnabled(value)
    fun setSemanticIndexing(value: Boolean) = labs.setSemanticIndexing(value)
    fun setSemanticBackground(value: Boolean) = labs.setSemanticBackground(value)
    fun setImageSearchEnabled(value: Boolean) = labs.setImageSearchEnabled(value)
    fun setImageIndexing(value: Boolean) = labs.setImageIndexing(value)
    fun setImageThumbnails(value: Boolean) = labs.setImageThumbnails(value)
    fun setPerformanceOverlay(value: Boolean) = labs.setPerformanceOverlay(value)
    fun setPreferHighRefreshRate(value: Boolean) = labs.setPreferHighRefreshRate(value)
    fun setAdvancedCaching(value: Boolean) = labs.setAdvancedCaching(value)
    fun setPreloadOnLaunch(value: Boolean) = labs.setPreloadOnLaunch(value)
    fun setLocalAiSearchByDefault(value: Boolean) = labs.setLocalAiSearchByDefault(value)
    fun setPerformanceProfile(value: LabsPerformanceProfile) = labs.setPerformanceProfile(value)

    /**
     * Each call starts an independent read, and whichever read finishes last is the one that
     * writes diagnostics.
     */
    fun refreshDiagnostics() {
        viewModelScope.launch {
            val value = storage.diagnostics()
            state.update { it.copy(diagnostics = value) }
        }
    }

    fun runBenchmark() {
        // busy is shared with runWork, so either job makes the other return here without doing
        // anything.
        if (state.value.busy) return
        viewModelScope.launch {
            // Old results are cleared so the screen shows none while a run is in progress.
            state.update { it.copy(busy = true, benchmarkResults = emptyList()) }
            // A failure becomes an empty result list plus a message, and busy is cleared in both
            // cases.
            val result = runCatching { withContext(Dispatchers.Default) { benchmark() } }
            state.update { it.copy(busy = false, benchmarkResults = result.getOrDefault(emptyList())) }
            result.exceptionOrNull()?.let { messageChannel.emit(it.message ?: "Benchmark failed") }
            refreshDiagnostics()
        }
    }

    /**
     * Runs work off the main thread. On success it emits label, and on failure it emits the
     * exception message, or generic text when that message is null. It then refreshes diagnostics.
     */
    fun runWork(label: String, work: suspend () -> Unit) {
        if (state.value.busy) return
        viewModelScope.launch {
            state.update { it.copy(busy = true) }
            val result = runCatching { withContext(Dispatchers.Default) { work() } }
            state.update { it.copy(busy = false) }
            messageChannel.emit(result.fold({ label }, { it.message ?: "Operation failed" }))
            refreshDiagnostics()
        }
    }

    fun installOrResumeSemanticModel() = semanticSearch.installOrResumeModel()
    fun pauseSemanticModelDownload() = semanticSearch.pauseModelDownload()
    fun cancelSemanticModelDownload() = semanticSearch.cancelModelDownload()
    fun installOrResumeImageModel() = imageSemanticSearch.installOrResumeModel()
    fun pauseImageModelDownload() = imageSemanticSearch.pauseModelDownload()
    fun cancelImageModelDownload() = imageSemanticSearch.cancelModelDownload()
    fun pauseSemanticIndex() = semanticSearch.pauseIndexing()
    fun resumeSemanticIndex() = semanticSearch.ensureIndexed()
    fun rebuildSemanticIndex() = semanticSearch.rebuildIndex()
    fun pauseImageIndex() = imageSemanticSearch.pauseIndexing()
    fun resumeImageIndex() = imageSemanticSearch.ensureIndexed()
    fun rebuildImageIndex() = imageSemanticSearch.rebuildIndex()
    fun verifySemanticModel() = semanticSearch.verifyModel()
    fun verifyImageModel() = imageSemanticSearch.verifyModel()
    fun resetImageModel() = imageSemanticSearch.deleteModelFiles()
    fun clearImageCache() = imageSemanticSearch.deleteIndexData()
    fun warmIndexes() {
        // This goes through runWork, so it does nothing while a benchmark or other job holds busy.
        runWork("Indexes warmed; category preloading continues in the background") {
            storage.initializeCaches()
            // The index is reset (a light invalidation drops only it) before it is rebuilt from
            // the external root; buildSearchIndex records the time once the build completes.
            storage.invalidateCaches(severe = false)
            storage.buildSearchIndex(storage.externalRoot())
            // Semantic indexing resumes only when its model is installed and search is ready.
            // Image indexing needs an installed model and the engine to be enabled.
            if (semanticSearch.modelManager.isInstalled && semanticSearch.isSearchReady()) semanticSearch.ensureIndexed()
            if (imageSemanticSearch.modelManager.isInstalled() && imageSemanticSearch.isEnabled) imageSemanticSearch.ensureIndexed()
        }
    }

    /**
     * Steps run in order, and started is reset before each one, so every entry times only its own
     * step. timingEntry turns nanoseconds into fractional milliseconds, for example 2,500,000 ns
     * becomes 2.5.
     */
    suspend fun benchmark(): List<TimingEntry> {
        val rootPath = storage.externalRoot()
        val results = mutableListOf<TimingEntry>()
        var started = System.nanoTime()
        // listFiles returns null when the root is not a readable directory, and that counts as 0
        // entries.
        val entryCount = File(rootPath).listFiles()?.size ?: 0
        results.add(timingEntry("Storage directory read", started, "$entryCount top-level entries"))
        started = System.nanoTime()
        // The flow is collected to completion, with the query "a" capped at 200 matches.
        val search = storage.searchFlow(rootPath, "a", limit = 200).toList()
        results.add(timingEntry("Indexed filename search", started, "${search.size} bounded matches"))
        started = System.nanoTime()
        val diagnostics = storage.diagnostics()
        results.add(timingEntry("Cache statistics read", started, "${diagnostics.indexedFileCount + diagnostics.cachedEntryCount} indexed entries"))
        started = System.nanoTime()
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free, divided as integers into MB: for example 150,000,000
        // bytes used / 1,048,576 = 143 MB.
        results.add(timingEntry("Heap sample", started, "${(runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)} MB used"))
        return results
    }

    /**
     * This shares the busy guard with the other jobs. It clears storage caches first, then the
     * content cache.
     */
    fun clearDerivedCaches() = runWork("Storage and document-content caches cleared; your files were not changed") {
        storage.clearAll()
        clearContentCache()
    }

    /**
     * Only the semantic engine's index data is deleted here; the storage filename index is not
     * touched.
     */
    fun clearSearchIndex() = semanticSearch.deleteIndexData()
    fun deleteModelFiles() = semanticSearch.deleteModelFiles()

    // Elapsed milliseconds since startedAtNanos, measured when called.
    fun timingEntry(label: String, startedAtNanos: Long, detail: String): TimingEntry =
        TimingEntry(label, (System.nanoTime() - startedAtNanos) / 1_000_000.0, detail)
}

package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the search screen: query, category chips, advanced filters and semantic search state.
 *
 * Starting a new search cancels the one still in flight.
 */
class SearchViewModel(
    internal val storage: StorageRepository,
    internal val rootPath: String,
    private val content: ContentSearchEngine,
    private val semanticSearch: SemanticSearchEngine,
    private val imageSemanticSearch: ImageSemanticSearchEngine,
    advancedByDefault: Boolean,
    private val tagRepository: TagRepository?,
) : ViewModel() {

    /**
     * Seeded from the current flow values so the first UI state is correct before the collectors
     * in init run.
     */
    internal val _uiState =
        MutableStateFlow(
            SearchUiState(
                advancedMode = advancedByDefault,
                semanticModelState = semanticSearch.modelState.value.phase,
                semanticIndexState = semanticSearch.state.value,
                semanticEnabled = semanticSearch.enabledState.value,
                imageSemanticEnabled = imageSemanticSearch.semanticEnabled.value,
                imageSemanticModelState = imageSemanticSearch.modelState.value.phase,
                imageSemanticIndexState = imageSemanticSearch.indexingState.value,
                hasAllFilesAccess = storage.hasStorageAccess(),
            ),
        )

    /** Observable search UI state. */
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    internal var results: List<FileEntry> = emptyList()
    private var searchJob: Job? = null

    /** Bumped for every search so that a running search can tell whether it is still current. */
    internal var generation = 0L

    /**
     * Builds the search index and subscribes to the semantic model/index state flows.
     */
    init {
        viewModelScope.launch {
            // A failed index build is swallowed so it cannot fail this coroutine. Searches still
            // run against whatever index exists.
            runCatching { storage.buildSearchIndex(rootPath) }
        }
        viewModelScope.launch {
            semanticSearch.enabledState.collectLatest { enabled ->
                _uiState.update { it.copy(semanticEnabled = enabled) }
                // Runs on every emission, including the current value delivered when collection
                // starts, whenever a query is present.
                if (_uiState.value.query.isNotBlank()) {
                    runSearch()
                }
            }
        }
        viewModelScope.launch {
            var lastModelState = semanticSearch.modelState.value.phase
            semanticSearch.modelState.collectLatest { progress ->
                val modelState = progress.phase
                // Progress values that map to the same phase are skipped, so repeated
                // progress ticks do not push identical UI updates.
                if (modelState == lastModelState) return@collectLatest
                lastModelState = modelState
                _uiState.update { it.copy(semanticModelState = modelState) }
            }
        }
        viewModelScope.launch {
            // Seeded from the current value because a StateFlow hands that value to a new
            // collector first. That first emission therefore never counts as a status change.
            var lastIndexStatus = semanticSearch.state.value.state
            semanticSearch.state.collectLatest { state ->
                val status = state.state
                // Only a change in the indexing state triggers a rerun. Other emissions, such as
                // progress within the same status, refresh the UI state without restarting the
                // search.
                val statusChanged = status != lastIndexStatus
                lastIndexStatus = status
                _uiState.update { it.copy(semanticIndexState = state) }
                if (statusChanged && _uiState.value.query.isNotBlank()) {
                    runSearch()
                }
            }
        }
        viewModelScope.launch {
            imageSemanticSearch.semanticEnabled.collectLatest { enabled ->
                _uiState.update { it.copy(imageSemanticEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            imageSemanticSearch.modelState.collectLatest { progress ->
                _uiState.update { it.copy(imageSemanticModelState = progress.phase) }
            }
        }
        viewModelScope.launch {
            var lastIndexStatus = imageSemanticSearch.indexingState.value.state
            imageSemanticSearch.indexingState.collectLatest { state ->
                val status = state.state
                val statusChanged = status != lastIndexStatus
                lastIndexStatus = status
                _uiState.update { it.copy(imageSemanticIndexState = state) }
                if (statusChanged && _uiState.value.query.isNotBlank()) {
                    runSearch()
                }
            }
        }
    }

    /**
     * Re-runs the search using the current query and filters.
     */
    fun refresh() = runSearch()

    /**
     * Cancels in-flight work and starts a new search, or a filter-only pass when the query is
     * blank but filters are active.
     */
    private fun runSearch() {
        // Bump the generation before cancelling. A job that is already past its last cancellation
        // point can compare its token with the current generation and drop stale results.
        val token = ++generation
        searchJob?.cancel()
        // Query and filters are read once here, so the job works on the values from the moment of
        // the call.
        val query = _uiState.value.query
        val advanced = _uiState.value.advancedMode
        val filters = _uiState.value.filters
        // This check must come before the blank-query branch. A blank query with active filters
        // still lists matching files instead of clearing them.
        if (query.isBlank() && (filters.isActive || _uiState.value.categories.isNotEmpty())) {
            // Filter-only browsing
            _uiState.update {
                it.copy(
                    isIndexing = true,
                    isSearching = true,
                    isSemanticSearching = false,
                    semanticResults = null,
                    semanticError = null,
                    isImageSemanticSearching = false,
                    imageSemanticResults = null,
                    selectedTags = emptySet(),
                    tagSuggestions = emptyList(),
                )
            }
            searchJob =
                viewModelScope.launch {
                    filterSearch(token, filters, _uiState.value.advancedMode)
                }
            return
        }
        // With a blank query and no active filters, nothing is launched. The previous job was
        // already cancelled above, so the results are simply emptied.
        if (query.isBlank()) {
            results = emptyList()
            _uiState.update {
                it.copy(
                    results = emptyList(),
                    isIndexing = false,
                    isSearching = false,
                    isSemanticSearching = false,
                    semanticResults = null,
                    semanticError = null,
                    isImageSemanticSearching = false,
                    imageSemanticResults = null,
                    selectedTags = emptySet(),
                    tagSuggestions = emptyList(),
                )
            }
            return
        }
        _uiState.update {
            it.copy(
                isIndexing = false,
                isSemanticSearching = false,
                semanticResults = null,
                semanticError = null,
                isImageSemanticSearching = false,
                imageSemanticResults = null,
                selectedTags = emptySet(),
                tagSuggestions = emptyList(),
            )
        }

        searchJob =
            viewModelScope.launch {
                restartSearch(token, query, advanced)
            }
    }

    /**
     * Switches advanced mode on or off, then reruns the search.
     */
    fun setAdvancedMode(on: Boolean) {
        _uiState.update { it.copy(advancedMode = on) }
        runSearch()
    }

    /**
     * Applies advanced-filter chips and reruns search when the value changes.
     */
    fun setFilters(filters: SearchFilters) {
        // Equal filters return early, so an in-flight search is not cancelled and restarted for no
        // change.
        if (filters == _uiState.value.filters) return
        _uiState.update { it.copy(filters = filters) }
        runSearch()
    }

    /**
     * Reads the tag map from the repository snapshot; empty when there is no repository or snapshot.
     */
    internal fun loadTagMap(): Map<String, List<Tag>> = tagRepository?.snapshot?.tagsByPath ?: emptyMap()

    /**
     * Toggles a file-category chip and synchronously re-filters [results] for immediate UI update.
     */
    fun toggleCategory(category: FileCategory) {
        _uiState.update { current ->
            val next =
                if (category in current.categories) {
                    current.categories - category
                } else {
                    current.categories + category
                }
            // Filters start from the cached results, not the displayed list. Removing a chip
            // therefore brings entries back without another search.
            val filtered = applyFilters(results, next)
            current.copy(categories = next, results = filtered)
        }
        // With no query there are no results to narrow, so the chips run the filter-only pass.
        if (_uiState.value.query.isBlank()) runSearch()
    }

    /**
     * Clears the query, results, and tag suggestions without rerunning search.
     */
    fun clearSearch() {
        // Same generation bump as in runSearch, so a job that ignores cancellation still sees it
        // is stale.
        generation++
        searchJob?.cancel()
        results = emptyList()
        _uiState.update {
            it.copy(
                query = "",
                results = emptyList(),
                isIndexing = false,
                isSearching = false,
                isSemanticSearching = false,
                semanticResults = null,
                semanticError = null,
                isImageSemanticSearching = false,
                imageSemanticResults = null,
                selectedTags = emptySet(),
                tagSuggestions = emptyList(),
            )
        }
    }

    /**
     * Clears all category and advanced filters, then reruns the search.
     */
    fun resetFilters() {
        _uiState.update { it.copy(categories = emptySet(), filters = SearchFilters()) }
        runSearch()
    }

    /**
     * Adds the trimmed query text as a chip at the front of [SearchUiState.queryTags].
     */
    fun addQueryTag() {
        val raw = _uiState.value.query.trim()
        if (raw.isBlank()) return
        _uiState.update {
            // distinct keeps the first occurrence, so re-adding an existing tag moves it to the
            // front. Example: tags ["b", "a"] and query " a " give ["a", "b"]. Past 8 entries, the
            // oldest are dropped.
            it.copy(queryTags = (listOf(raw) + it.queryTags).distinct().take(8))
        }
    }

    /**
     * Keeps the files that match the category chips and, when active, the current advanced filters.
     *
     * @param all      unfiltered source list
     * @param cats     active category chips
     * @return files passing both category and [SearchFilters] (if any are active)
     */
    internal fun applyFilters(
        all: List<FileEntry>,
        cats: Set<FileCategory>,
    ): List<FileEntry> {
        val filters = _uiState.value.filters
        // One timestamp is used for every entry, so time-based filters judge the whole list
        // against the same moment.
        val now = System.currentTimeMillis()
        // The tag map is only loaded when a tag filter is set.
        val tagMap = if (filters.tagIds.isNotEmpty()) loadTagMap() else emptyMap()
        return all.filter { entry ->
            val matchesCat = cats.isEmpty() || entry.category in cats
            val matchesFilters = if (filters.isActive) filters.matches(entry, now, tagMap) else true
            matchesCat && matchesFilters
        }
    }

    /** Alias for [setQuery]. */
    fun updateQuery(query: String) = setQuery(query)

    /**
     * Updates the query and reruns the search.
     */
    fun setQuery(query: String) {
        _uiState.update { it.copy(query = query) }
        runSearch()
    }

    /** Re-checks All Files Access after the system settings round-trip and reruns search if needed. */
    fun recheckFilesAccess() {
        _uiState.update { it.copy(hasAllFilesAccess = storage.hasStorageAccess()) }
        // Reruns only when a query is present.
        if (_uiState.value.query.isNotBlank()) runSearch()
    }

    /**
     * A name search below [rootPath] (a query with modifier phrases such as "pdf larger than 10mb"
     * goes through [FileSearchParser] and the understood-query search); when switched on, the
     * text and image meaning searches add their matches; in advanced mode the
     * contents of text files are searched too. Tags whose name holds the query are offered.
     */
    private suspend fun restartSearch(token: Long, query: String, advanced: Boolean) {
        // Debounce: typing bumps the generation, so a superseded run stops here.
        delay(300L)
        if (token != generation) return
        _uiState.update { it.copy(isSearching = true) }
        val parsed = FileSearchParser.parseQuery(query)
        if (parsed.labels.isNotEmpty()) {
            val found = storage.searchUnderstood(
                UnderstoodQuery(
                    text = parsed.terms,
                    pathTerms = parsed.sourceFragments,
                    categories = parsed.categories,
                    minSize = parsed.minSize,
                    maxSize = parsed.maxSize,
                    modifiedAfter = parsed.modifiedAfter,
                    modifiedBefore = parsed.modifiedBefore,
                ),
                400,
            )
            ResultsFlowCollector(token, this).emit(found)
        } else {
            storage.search(query, 500, rootPath).collect(ResultsFlowCollector(token, this))
        }
        if (token != generation) return
        if (semanticSearch.isSearchReady()) {
            _uiState.update { it.copy(isSemanticSearching = true) }
            // A model failure becomes the error text instead of ending the run; cancellation still ends it.
            val found = try {
                Result.success(semanticSearch.search(query).mapNotNull { storage.findEntry(it.path) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (token != generation) return
            found.getOrNull()?.let { ResultsFlowCollector(token, this).emit((results + it).distinctBy { e -> e.path }) }
            _uiState.update {
                it.copy(isSemanticSearching = false, semanticResults = found.getOrNull(), semanticError = found.exceptionOrNull()?.message)
            }
        }
        if (imageSemanticSearch.isEnabled) {
            _uiState.update { it.copy(isImageSemanticSearching = true) }
            val images = try {
                imageSemanticSearch.search(query).map { it.file }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            if (token != generation) return
            images?.let { ResultsFlowCollector(token, this).emit((results + it).distinctBy { e -> e.path }) }
            _uiState.update { it.copy(isImageSemanticSearching = false, imageSemanticResults = images) }
        }
        if (advanced) {
            val inContents = content.search(rootPath, query)
            if (token != generation) return
            ResultsFlowCollector(token, this).emit((results + inContents).distinctBy { it.path })
        }
        val needle = query.trim()
        val tags = tagRepository?.snapshot?.tags.orEmpty().filter { it.name.contains(needle, ignoreCase = true) }
        _uiState.update { it.copy(isSearching = false, tagSuggestions = tags) }
    }

    /** The filter-only pass for a blank query with active filters. */
    private suspend fun filterSearch(token: Long, filters: SearchFilters, advanced: Boolean) {
        kotlinx.coroutines.coroutineScope { RestartSearchJob(token, this@SearchViewModel, filters).invoke(this) }
        if (token == generation) _uiState.update { it.copy(isIndexing = false) }
    }

    companion object
}

package unnamed

/**
 * What the search screen shows: the query and its results (after the category chips and the
 * filters), whether a search or a filter-only pass is running, the recent query chips and the tags
 * matching the query. The semantic fields are the AI search's results, reset by every new search,
 * and the switch, model and index state of the text and image meaning searches.
 */
data class SearchUiState(
    val query: String = "",
    val results: List<FileEntry> = emptyList(),
    val categories: Set<FileCategory> = emptySet(),
    val filters: SearchFilters = SearchFilters(),
    val advancedMode: Boolean = false,
    val isIndexing: Boolean = false,
    val isSearching: Boolean = false,
    val hasAllFilesAccess: Boolean = true,
    val queryTags: List<String> = emptyList(),
    val selectedTags: Set<String> = emptySet(),
    val tagSuggestions: List<Tag> = emptyList(),
    val isSemanticSearching: Boolean = false,
    val semanticResults: List<FileEntry>? = null,
    val semanticError: String? = null,
    val isImageSemanticSearching: Boolean = false,
    val imageSemanticResults: List<FileEntry>? = null,
    val semanticEnabled: Boolean = false,
    val semanticModelState: DownloadPhase = DownloadPhase.NOT_INSTALLED,
    val semanticIndexState: IndexingProgress = IndexingProgress(),
    val imageSemanticEnabled: Boolean = false,
    val imageSemanticModelState: DownloadPhase = DownloadPhase.NOT_INSTALLED,
    val imageSemanticIndexState: IndexingProgress = IndexingProgress(),
)

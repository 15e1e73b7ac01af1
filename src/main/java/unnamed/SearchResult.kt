package unnamed

/**
 * Matches found so far by zero-based page, after [pagesSearched] of [pageCount] pages;
 * [finished] once the whole document was searched.
 */
data class SearchResult(
    val matches: Map<Int, List<TextRect>>,
    val pagesSearched: Int,
    val pageCount: Int,
    val finished: Boolean,
) {
    val matchCount: Int get() = matches.values.sumOf { it.size }

    companion object {
        val EMPTY = SearchResult(emptyMap(), 0, 0, true)
    }
}

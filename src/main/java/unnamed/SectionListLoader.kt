/*
 * Searches the book for the query's current text and returns the hits.
 */
package unnamed

internal suspend fun SectionListLoader(
    book: EpubBook,
    query: androidx.compose.runtime.MutableState<String>,
): List<EpubSearchHit> {
    return book.search(query.value)
}

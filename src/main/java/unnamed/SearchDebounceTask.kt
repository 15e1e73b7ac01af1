/*
 * Waits briefly, runs a book search on the default dispatcher, publishes the hits and then clears
 * the searching flag.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun SearchDebounceTask(
    results: androidx.compose.runtime.MutableState<List<EpubSearchHit>>,
    book: EpubBook,
    query: androidx.compose.runtime.MutableState<String>,
    searching: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Queries shorter than two characters are not searched.
    if (query.value.trim().length < 2) return
    // Waits 250 ms. The loader reads query.value only after this pause, so edits made during the
    // pause are the ones searched.
    delay(250)
    val hits = withContext(Dispatchers.Default) { SectionListLoader(book, query) }
    results.value = hits
    searching.value = false
}

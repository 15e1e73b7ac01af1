/*
 * Runs a PDF text search as a flow: a blank query yields one finished, empty result; otherwise the
 * trimmed, lowercased query is searched on the IO dispatcher.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext

class PdfSearchFlow(
    private val query: String,
    private val document: PdfViewerDocument
) {
    fun search(): Flow<SearchResult> = channelFlow {
        val normalizedQuery = query.trim().lowercase()
        if (normalizedQuery.isEmpty()) {
            send(SearchResult(emptyMap(), 0, document.pageCount, true))
            return@channelFlow
        }
        withContext(Dispatchers.IO) {
            SearchCoroutine(document, this@channelFlow, normalizedQuery).run()
        }
    }
}

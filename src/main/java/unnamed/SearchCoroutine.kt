/*
 * Searches a whole document while holding the document lock, so closing through that lock waits
 * until the search ends. A text stripper walks pages 1 through the page count, fills a shared map
 * from page to matches and sends interim results. Afterwards a final result marked done is sent
 * with copies of the match lists. If the document can't be loaded, one empty finished result is
 * sent instead.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class SearchCoroutine(
    private val document: PdfViewerDocument,
    private val collector: ProducerScope<SearchResult>,
    private val query: String
) {
    suspend fun run() {
        document.getDocumentLock().withLock {
            val doc = document.loadDocumentOf() ?: run {
                collector.send(SearchResult(emptyMap(), 0, document.pageCount, true))
                return
            }
            val pageCount = doc.numberOfPages
            val job = currentCoroutineContext()[Job]
            val results = LinkedHashMap<Int, MutableList<TextRect>>()
            val timing = Ref.LongRef()
            val stripper = SearchTextStripper(job, timing, collector, pageCount, results, query).apply {
                startPage = 1
                endPage = pageCount
            }
            try {
                stripper.writeText(doc, NullWriter)
            } catch (e: PdfViewerDocument.RenderCancelledException) {
                return
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it is not swallowed by the catch-all
                // below.
                throw e
            } catch (e: Throwable) {
                // Other extraction errors still publish the matches found so far.
            }
            collector.send(SearchResult(results.snapshotResults(), pageCount, pageCount, true))
        }
    }

    /**
     * Copies each page's list so a result already sent does not change as the stripper keeps
     * adding matches.
     */
    companion object {
        fun LinkedHashMap<Int, MutableList<TextRect>>.snapshotResults(): Map<Int, List<TextRect>> =
            mapValues { (_, rects) -> rects.toList() }
    }
}

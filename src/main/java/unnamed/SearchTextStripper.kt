/*
 * Extends PDFBox's text stripper to find every occurrence of the lowercased query in the
 * lowercased text of each extracted chunk. It records each match box under its zero-based page
 * index as fractions of the media box. Before each page it checks whether the job is still active.
 * After each page it may send an unfinished interim result, at most once per 250 ms, using a time
 * stamp shared with the caller.
 */
package unnamed

import android.os.SystemClock
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import unnamed.SearchCoroutine.Companion.snapshotResults
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

class SearchTextStripper(
    private val job: Job?,
    private val timing: Ref.LongRef,
    private val collector: ProducerScope<SearchResult>,
    private val pageCount: Int,
    private val results: LinkedHashMap<Int, MutableList<TextRect>>,
    private val query: String,
) : PDFTextStripper() {
    private var pageWidth = 1f
    private var pageHeight = 1f

    override fun startPage(page: PDPage) {
        // Throws the exception SearchCoroutine treats as a quiet stop; a null job never aborts.
        if (job?.isActive == false) throw PdfViewerDocument.RenderCancelledException()
        // Clamping to at least 1 keeps the fractions below finite.
        pageWidth = maxOf(page.mediaBox.width, 1f)
        pageHeight = maxOf(page.mediaBox.height, 1f)
        super.startPage(page)
    }

    override fun writeString(text: String, textPositions: List<TextPosition>) {
        val lower = text.lowercase()
        var start = lower.indexOf(query)
        while (start >= 0) {
            // String offsets double as textPositions indexes: with 5 positions and a 3-character
            // match at 4, end becomes 5 and the slice holds one position; a match starting at 5 or
            // later is skipped.
            val end = minOf(start + query.length, textPositions.size)
            if (start < textPositions.size && end > start) {
                val slice = textPositions.subList(start, end)
                val left = slice.minOf { it.xDirAdj }
                val right = slice.maxOf { it.xDirAdj + it.widthDirAdj }
                val top = slice.maxOf { it.yDirAdj }
                // The box runs from the leftmost start to the rightmost end, and from the lowest y
                // minus glyph height up to the highest y; for example, left 306 on a 612-wide page
                // is stored as 0.5.
                val bottom = slice.minOf { it.yDirAdj - it.heightDir }
                // Match bounds are stored relative to the page's media box.
                results.getOrPut(currentPageNo - 1) { mutableListOf() }.add(
                    TextRect(
                        (left / pageWidth).coerceIn(0f, 1f),
                        (bottom / pageHeight).coerceIn(0f, 1f),
                        (right / pageWidth).coerceIn(0f, 1f),
                        (top / pageHeight).coerceIn(0f, 1f),
                    ),
                )
            }
            // Searching resumes after the match, so overlapping occurrences are not found.
            start = lower.indexOf(query, start + query.length)
        }
    }

    override fun endPage(page: PDPage) {
        super.endPage(page)
        val now = SystemClock.uptimeMillis()
        // With the stamp starting at 0, the first finished page usually sends; trySend never
        // suspends, so if the channel can't take it the interim result is dropped.
        if (now - timing.element >= 250L) {
            timing.element = now
            collector.trySend(SearchResult(results.snapshotResults(), currentPageNo, pageCount, false))
        }
    }
}

/*
 * Keeps the pager's current page and offset fraction in Compose snapshot state, so readers
 * recompose when they change. Layout results go through updateFromMeasureResult, which records the
 * first visible page key and sets the page, animation target and offset together. snapToPage does
 * the same and clears the key. scrollBy and applyOffsetFraction move only the offset.
 * updatePageIndex uses the stored key to find the page again after the items change.
 */
package unnamed

import androidx.compose.foundation.pager.PagerMeasureResult
import androidx.compose.foundation.pager.PagerState

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf

internal class PagerScrollState(
    currentPage: Int,
    currentPageOffsetFraction: Float,
    private val state: PagerState,
) {
    private val currentPageState = mutableIntStateOf(currentPage)
    val currentPage: Int get() = currentPageState.intValue

    private fun setCurrentPage(value: Int) { currentPageState.intValue = value }

    private val pageOffsetState = mutableFloatStateOf(currentPageOffsetFraction)
    val currentPageOffsetFraction: Float get() = pageOffsetState.floatValue

    private fun setCurrentPageOffsetFraction(value: Float) { pageOffsetState.floatValue = value }

    val pageAnimation = PageAnimation(currentPage, 30, 100)

    // Становится true после первого результата измерения с видимыми страницами.
    private var hadNonEmptyLayout = false

    // Ключ первой видимой страницы из последнего результата измерения.
    private var firstVisiblePageKey: Any? = null

    fun updateFromMeasureResult(measureResult: PagerMeasureResult) {
        firstVisiblePageKey = measureResult.firstVisiblePage?.key
        // Empty layouts are ignored until the first one with visible pages, so an empty first pass
        // cannot reset the page. After that, an empty result sets page 0.
        if (!hadNonEmptyLayout && measureResult.visiblePages.isEmpty()) return
        hadNonEmptyLayout = true
        updateCurrentPage(
            measureResult.firstVisiblePage?.index ?: 0,
            measureResult.firstVisiblePageOffset,
        )
    }

    private fun updateCurrentPage(page: Int, offsetFraction: Float) {
        setCurrentPage(page)
        pageAnimation.update(page)
        setCurrentPageOffsetFraction(offsetFraction)
    }

    fun applyOffsetFraction(offsetFraction: Float) { setCurrentPageOffsetFraction(offsetFraction) }

    fun snapToPage(index: Int, offsetFraction: Float) {
        updateCurrentPage(index, offsetFraction)
        // The key stays empty until the next measure result, so updatePageIndex has no key to look
        // up before then.
        firstVisiblePageKey = null
    }

    fun scrollBy(delta: Int) {
        // Delta is divided by the page size plus spacing; a zero size adds nothing
        // instead of an infinite or NaN fraction.
        val pageSizeWithSpacing = state.layoutInfo.pageSize + state.layoutInfo.pageSpacing
        // Example: pageSize 300, spacing 20 and delta 160 add 0.5 to the fraction.
        val newVal = if (pageSizeWithSpacing == 0) 0f else delta / pageSizeWithSpacing.toFloat()
        setCurrentPageOffsetFraction(currentPageOffsetFraction + newVal)
    }

    fun updatePageIndex(itemProvider: PagerItemProvider, index: Int): Int {
        val initialPage = PagerUtils.updatePageIndex(itemProvider, firstVisiblePageKey, index)
        // State changes only when the key lookup returns a page other than the requested index.
        if (index != initialPage) {
            setCurrentPage(initialPage)
            pageAnimation.update(index)
        }
        return initialPage
    }
}

/*
 * Computes a pager's scroll position in pixels from its current page and offset fraction.
 */
package unnamed

import androidx.compose.foundation.pager.PagerState

import kotlin.math.roundToLong

/**
 * Page 2 with 100 px per page and fraction 0.25 gives 200 + 25 = 225; fraction -0.3 gives 170.
 */
fun packSize(state: PagerState): Long {
    val wGap = state.currentPage.toLong() * state.pageSizeWithSpacing
    val hGap = (state.currentPageOffsetFraction * state.pageSizeWithSpacing).roundToLong()
    return wGap + hGap
}

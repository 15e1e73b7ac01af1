/*
 * Adapts a PagerState to LazyScrollScope by forwarding counts, visible indices and offsets to its
 * members, converting pixel offsets to fractions of O(). Scrolling goes through the supplied
 * scroller.
 */
package unnamed


import androidx.compose.foundation.pager.PagerState

import kotlin.math.roundToInt

internal fun createScrollAdapter(pagerState: PagerState, scroller: Scroller): LazyScrollScope {
    return object : LazyScrollScope, Scroller {
        override fun itemCount(): Int = pagerState.M()
        override fun lastVisibleItemIndex(): Int = pagerState.H().i().last().index
        override fun snapToItem(index: Int, scrollOffset: Int) {
            // Turns a pixel offset into a fraction of O(); for example, 50 over 200 gives 0.25 for
            // r0.
            val offsetPercent = scrollOffset / pagerState.O().toFloat()
            pagerState.r0(index, offsetPercent, true)
        }
        override fun calculateDistanceTo(targetIndex: Int, targetOffset: Int): Int {
            val currentIndex = pagerState.z()
            val currentOffset = pagerState.A()

            // The distance is whole steps of O() between the indices, minus fraction A() of O(),
            // plus targetOffset: with O() 100, going from 1 at 0.5 to 3 with 10 gives 200 - 50 +
            // 10 = 160.
            val currentMainAxisSize = (pagerState.O() * (targetIndex - currentIndex)).toFloat()
            val currentMainAxisOffset = (pagerState.O() * currentOffset)
            val destination = (currentMainAxisSize - currentMainAxisOffset + targetOffset).roundToInt()
            // Keep the destination within the reachable scroll range
            return ((absoluteScrollOffset(pagerState) + destination).coerceIn(
                pagerState.K(),
                pagerState.I(),
            ) - absoluteScrollOffset(pagerState)).toInt()
        }

        /**
         * The returned object is also a Scroller, and this forwards to the supplied one.
         */
        override fun scrollBy(pixels: Float): Float {
            return scroller.scrollBy(pixels)
        }

        override fun firstVisibleItemIndex(): Int = pagerState.D()

        override fun firstVisibleItemScrollOffset(): Int = pagerState.C()
    }
}

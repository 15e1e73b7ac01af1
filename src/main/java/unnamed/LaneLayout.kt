/*
 * Places one line of measured grid items across lanes. maxSize is the largest main-axis size among
 * the items, and totalSize adds the spacing to it, clamped at zero. placeItems walks the items in
 * order, giving each the cross-axis position of its starting lane and swapping row and column for
 * the vertical orientation.
 */
package unnamed

import androidx.compose.foundation.lazy.grid.GridItemSpan

class LaneLayout(
    val index: Int,
    val items: Array<MeasuredGridItem>,
    private val slots: LaneSlots,
    private val spans: List<GridItemSpan>,
    private val isVertical: Boolean,
    private val mainAxisSpacing: Int,
) {
    val maxSize: Int = run {
        var size = 0
        for (item in items) {
            size = maxOf(size, item.mainSize)
        }
        size
    }

    val totalSize = (maxSize + mainAxisSpacing).coerceAtLeast(0)

    fun isEmpty(): Boolean = items.isEmpty()

    fun placeItems(
        offset: Int,
        layoutWidth: Int,
        layoutHeight: Int,
    ): Array<MeasuredGridItem> {
        var lane = 0

        items.forEachIndexed { i, it ->
            val currentSpan = spans[i].lineSpan
            val crossAxisOffset = slots.positions[lane]
            it.place(
                offset,
                crossAxisOffset,
                layoutWidth,
                layoutHeight,
                if (isVertical) index else lane,
                if (isVertical) lane else index,
            )
            // The next item starts after every lane this one spans; spans [1, 2, 1] start the
            // items at lanes 0, 1 and 3.
            lane += currentSpan
        }
        return items
    }
}

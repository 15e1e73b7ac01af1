/*
 * Measures a row that hides trailing children behind overflow content when they don't fit.
 * measurables[0] holds the row items and measurables[1] the overflow content, and each measure
 * pass reports the total and visible counts to the shared OverflowState. Widths come from
 * intrinsic widths or Modifier.weight shares. Each visible child is then widened by its expansion
 * value times expandedRatio, and its neighbours give up that space. The suppression lets the file
 * read foundation's internal row parent data, where Modifier.weight stores its value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.rowColumnParentData
import androidx.compose.foundation.layout.weight
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

class OverflowRowLayout(
    private val overflowState: OverflowState,
    private val horizontalArrangement: Arrangement.Horizontal,
    private val verticalAlignment: Alignment.Vertical,
    private val expandedRatio: Float
) : MultiContentMeasurePolicy {

    override fun MeasureScope.measure(measurables: List<List<Measurable>>, constraints: Constraints): MeasureResult {
        val items = measurables[0]
        val overflowMeasurables = measurables[1]
        overflowState.setTotalCount(items.size)

        val spacingPx = horizontalArrangement.spacing.roundToPx()
        val spacing = spacingPx.toLong()
        val rowCount = items.size

        val placeables = mutableListOf<Placeable>()
        val widths = IntArray(rowCount)
        val childConstraints = arrayOfNulls<Constraints>(rowCount)
        val parentData = Array(items.size) { index ->
            items[index].parentData as? OverflowRowParentData ?: OverflowRowParentData()
        }
        val weights = Array(parentData.size) { index -> parentData[index].expansion }

        val minWidth = constraints.minWidth
        val constraintWidth = constraints.maxWidth
        var weightedCount = 0
        var fixedWidthSum = 0
        var weightSum = 0f
        for (i in 0 until rowCount) {
            val measurable = items[i]
            // Weighted children are sized after this loop. Unweighted ones take their max
            // intrinsic width at the row's max height.
            val weight = measurable.rowColumnParentData.weight
            if (weight > 0f) {
                weightSum += weight
                weightedCount++
            } else {
                val intrinsicWidth = measurable.maxIntrinsicWidth(constraints.maxHeight)
                childConstraints[i] = constraints.copy(minWidth = 0, maxWidth = intrinsicWidth.coerceAtLeast(0))
                widths[i] = intrinsicWidth
                // Spacing is capped by the width still free after this child. Example: maxWidth
                // 100, spacing 8 and widths 40 and 50 give fixedWidthSum 48, then 100, because
                // only 2 px of the second spacing fit.
                val remainingWidth = (constraintWidth - fixedWidthSum - intrinsicWidth).coerceAtLeast(0)
                val spacing = min(spacingPx, remainingWidth)
                fixedWidthSum += intrinsicWidth + spacing
            }
        }

        // Share the free width between the weighted children
        if (weightedCount != 0) {
            val totalSpacing = spacing * (weightedCount - 1)
            // With an unbounded max width, the weighted share falls back to minWidth. A negative
            // leftover becomes 0.
            var remainder = ((if (constraintWidth != Constraints.Infinity) constraintWidth else minWidth) -
                fixedWidthSum - totalSpacing).coerceAtLeast(0L)
            val weightUnit = remainder / weightSum
            // After each rounded share is subtracted, remainder holds only the rounding error.
            // Example: 10 px over three weight-1 children gives shares of 3 and a remainder of 1.
            for (i in 0 until rowCount) {
                remainder -= (items[i].rowColumnParentData.weight * weightUnit).roundToInt().toLong()
            }
            var weightedSpace = 0
            for (i in 0 until rowCount) {
                // A null entry marks a weighted child. The rounding error goes out one pixel at a
                // time to the first ones, so the example yields widths 4, 3 and 3, which sum to
                // 10.
                if (childConstraints[i] == null) {
                    val weight = items[i].rowColumnParentData.weight
                    val remainderUnit = remainder.sign
                    remainder -= remainderUnit
                    val childWidth = max(0, (weight * weightUnit).roundToInt() + remainderUnit)
                    childConstraints[i] = constraints.copy(
                        minWidth = if (childWidth != Constraints.Infinity) childWidth else 0,
                        maxWidth = childWidth
                    )
                    widths[i] = childWidth
                    weightedSpace += childWidth
                }
                weightedSpace = (weightedSpace + totalSpacing).toInt()
                    .coerceIn(0, (constraintWidth - fixedWidthSum).coerceAtLeast(0))
            }
        }

        var overflowX = 0
        var visibleCount = items.size
        // widths2 is the working copy that the expansion step edits. widths keeps the unexpanded
        // sizes used for arrangement.
        val widths2 = IntArray(visibleCount) { i -> (childConstraints[i] ?: constraints).maxWidth }
        var totalWidth = widths2.sum() + (items.size - 1) * spacingPx
        val overflowPlaceables: List<Placeable>?
        if (totalWidth > constraintWidth) {
            // Keep only the children that fit beside the widest overflow content
            val overflowWidth = overflowMeasurables.maxOfOrNull { it.maxIntrinsicWidth(constraints.maxHeight) } ?: 0
            // Children are kept from the start while each fits into the space left after reserving
            // the overflow width, and each kept child also uses one spacing. Example: maxWidth
            // 100, overflow 20, spacing 8 and widths of 30 each: two children fit, leaving 4.
            var remainingWidth = constraintWidth - overflowWidth
            var usedWidth = overflowWidth
            var fitCount = 0
            while (fitCount < visibleCount) {
                val width = widths2[fitCount]
                if (width > remainingWidth) {
                    break
                }
                usedWidth += width
                overflowX += width
                fitCount++
                remainingWidth -= width + spacingPx
            }
            val spacingSum = spacingPx * fitCount
            // Continuing the example, totalWidth is 20 + 60 + 16 = 96 and overflowX is 76. This
            // places the overflow content right after the last kept child and its gap.
            totalWidth = usedWidth + spacingSum
            overflowX += spacingSum
            // Overflow content may use the leftover width plus its own reserved width, which is 24
            // in the example.
            overflowPlaceables = overflowMeasurables.map {
                it.measure(constraints.copy(minWidth = 0, maxWidth = (remainingWidth + overflowWidth).coerceAtLeast(0)))
            }
            visibleCount = fitCount
        } else {
            overflowPlaceables = null
        }

        // Only the first visibleCount items are measured and placed below.
        overflowState.setVisibleCount(visibleCount)

        val offsets = IntArray(visibleCount)

        // Widening needs a neighbour to take width from, so a single visible child keeps its size.
        if (visibleCount > 1) { // distribute
            for (i in 0 until visibleCount) {
                // Example: expansion value 0.5, expandedRatio 0.4 and width 100 give a 20 px gain.
                // The loop edits widths2 in place from left to right, so a child's gain uses its
                // width after its left neighbour has already shrunk it.
                val widthDifference = weights[i].value.toFloat() * expandedRatio * widths2[i]
                // A middle child takes half its gain from each neighbour and shifts by half. An
                // edge child takes all of it from its only neighbour and records the whole gain as
                // its offset.
                if (i in 1 until visibleCount - 1) { // Middle elements
                    val halfDifference = widthDifference / 2
                    offsets[i] = halfDifference.roundToInt()
                    widths2[i - 1] -= halfDifference.roundToInt()
                    widths2[i + 1] -= (widthDifference / 2).roundToInt()
                } else { // Edge cases
                    if (i == 0) {
                        widths2[i + 1] -= widthDifference.roundToInt()
                    } else {
                        widths2[i - 1] -= widthDifference.roundToInt()
                    }
                    offsets[i] = widthDifference.roundToInt()
                }
                widths2[i] += widthDifference.roundToInt()
            }
        }

        for (i in 0 until visibleCount) {
            val measurable = items[i]
            val width = widths2[i]
            placeables.add(
                measurable.measure((childConstraints[i] ?: constraints).copy(minWidth = width, maxWidth = width))
            )
        }

        // An empty row's totalWidth is minus one spacing, which becomes 0 before minWidth applies.
        val rowWidth = max(totalWidth.coerceAtLeast(0), minWidth)
        val xPositions = IntArray(visibleCount)
        with(horizontalArrangement) {
            // Positions come from the unexpanded widths. The offsets added during placement move
            // the children into the widened layout.
            arrange(rowWidth, widths.sliceArray(0..visibleCount - 1), layoutDirection, xPositions)
        }

        val maxHeight = placeables.maxByOrNull { it.height }?.height ?: constraints.minHeight

        return layout(rowWidth, maxHeight) {
            placeables.forEachIndexed { i, placeable ->
                val spacing = when (this@measure.layoutDirection) {
                    LayoutDirection.Ltr -> if (i > 0) offsets[i - 1] - offsets[i] else 0
                    LayoutDirection.Rtl -> if (i < placeables.lastIndex) offsets[i + 1] - offsets[i] else 0
                }
                // A child's own OverflowRowParentData alignment overrides the row's
                // verticalAlignment.
                val alignmentProvider = items[i].parentData as? OverflowRowParentData
                val yAlignment = alignmentProvider?.alignment?.align(placeable.height, maxHeight)
                    ?: verticalAlignment.align(placeable.height, maxHeight)
                placeable.place(xPositions[i] + spacing, yAlignment)
            }

            // placeRelative mirrors overflowX in right-to-left layouts.
            overflowPlaceables?.forEach { placeable ->
                placeable.placeRelative(overflowX, verticalAlignment.align(placeable.height, maxHeight))
            }
        }
    }
}

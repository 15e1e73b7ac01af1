/*
 * Lays out an optional leading icon, a required label and an optional trailing icon in one row,
 * finding each child by its layoutId. measure sizes the icons first with zero minimums, then
 * measures the label with constraints narrowed by the icons' combined width, and passes the
 * placeables to placeLeadingTrailingIcons. That method centers the icons vertically and pins the
 * label to the top. The intrinsic width queries add up all children, while the intrinsic height
 * queries take the tallest child.
 */
package unnamed

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

class TextFieldIconLayout : MeasurePolicy {
    companion object {
        /**
         * Places the leading icon at x 0 and the label at labelX on the top edge, and starts the
         * trailing icon right after the label. Both icons are centered vertically in layoutHeight,
         * so a 24 px icon in a 40 px row lands at y 8.
         */
        fun placeLeadingTrailingIcons(
            leadingPlaceable: Placeable?,
            leadingIconHeight: Int,
            layoutHeight: Int,
            labelPlaceable: Placeable,
            labelX: Int,
            trailingPlaceable: Placeable?,
            trailingIconHeight: Int,
            scope: Placeable.PlacementScope
        ) {
            with(scope) {
                leadingPlaceable?.let {
                    it.place(
                        0,
                        Alignment.CenterVertically.align(
                            leadingIconHeight,
                            layoutHeight,
                        )
                    )
                }
                labelPlaceable.place(labelX, 0)
                trailingPlaceable?.let {
                    it.place(
                        labelX + labelPlaceable.width,
                        Alignment.CenterVertically.align(
                            trailingIconHeight,
                            layoutHeight,
                        )
                    )
                }
            }
        }
    }

    /**
     * The max intrinsic width is the sum over every child, which matches their side-by-side
     * arrangement; with no children it is 0.
     */
    override fun DensityWithLayoutDirection.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ): Int {
        var sum = 0
        for (measurable in measurables) {
            sum += measurable.maxIntrinsicWidth(height)
        }
        return sum
    }

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The first child tagged "leadingIcon" is used; if there is none, the placeable stays null
        // and that null is what widthOrZero and heightOrZero receive.
        val leadingIcon = measurables.firstOrNull { it.layoutId == "leadingIcon" }
        // Zero minimums let the icon keep its own size instead of being stretched to the incoming
        // minimum width or height.
        val leadingPlaceable = leadingIcon?.measure(constraints.copy(minWidth = 0, minHeight = 0))
        val leadingIconWidth = widthOrZero(leadingPlaceable)
        val leadingIconHeight = heightOrZero(leadingPlaceable)
        val trailingIcon = measurables.firstOrNull { it.layoutId == "trailingIcon" }
        val trailingPlaceable = trailingIcon?.measure(constraints.copy(minWidth = 0, minHeight = 0))
        val trailingIconWidth = widthOrZero(trailingPlaceable)
        val trailingIconHeight = heightOrZero(trailingPlaceable)
        // The label is found by scanning for layoutId "label". The result is returned from inside
        // the loop, so a missing label falls through to the NoSuchElementException below.
        for (measurable in measurables) {
            if (measurable.layoutId == "label") {
                // Offsetting by the negated icon widths narrows the label's constraints so that
                // the row fits: with maxWidth 300 and two 24 px icons, the label gets at most 252.
                val labelPlaceable = measurable.measure(constraints.offset(
                    -(
                            leadingIconWidth + trailingIconWidth
                            )
                ))
                val iconsWidth = leadingIconWidth + trailingIconWidth
                // The row height is the tallest of the three children: icons of 24 and a label of
                // 40 give 40, and the icons are then centered within it.
                val layoutHeight =
                    Math.max(
                        leadingIconHeight,
                        Math.max(
                            labelPlaceable.height,
                            trailingIconHeight
                        )
                    )
                return layout(
                    labelPlaceable.width + iconsWidth,
                    layoutHeight
                ) {
                    // Passing leadingIconWidth as labelX puts the label immediately after the
                    // leading icon.
                    placeLeadingTrailingIcons(
                        leadingPlaceable,
                        leadingIconHeight,
                        layoutHeight,
                        labelPlaceable,
                        leadingIconWidth,
                        trailingPlaceable,
                        trailingIconHeight,
                        this
                    )
                }
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * The min intrinsic width is likewise the sum over all children, or 0 with none.
     */
    override fun DensityWithLayoutDirection.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ): Int {
        var sum = 0
        for (measurable in measurables) {
            sum += measurable.minIntrinsicWidth(height)
        }
        return sum
    }

    /**
     * Returns the tallest child's max intrinsic height for the given width, or 0 when there are no
     * children. The full width goes to each child rather than being split among them.
     */
    override fun DensityWithLayoutDirection.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ): Int {
        if (measurables.isEmpty()) {
            return 0
        }
        // Seeds the maximum with the first child and then compares each remaining one.
        var maxValue = measurables[0].maxIntrinsicHeight(width)
        val lastIndex = measurables.lastIndex
        if (1 <= lastIndex) {
            for (i in 1..lastIndex) {
                val value = measurables[i].maxIntrinsicHeight(width)
                if (maxValue < value) {
                    maxValue = value
                }
                if (i == lastIndex) {
                    break
                }
            }
        }
        return maxValue
    }

    /**
     * Returns the tallest child's min intrinsic height for the given width, or 0 when there are no
     * children.
     */
    override fun DensityWithLayoutDirection.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ): Int {
        if (measurables.isEmpty()) {
            return 0
        }
        var maxValue = measurables[0].minIntrinsicHeight(width)
        val lastIndex = measurables.lastIndex
        if (1 <= lastIndex) {
            for (i in 1..lastIndex) {
                val value = measurables[i].minIntrinsicHeight(width)
                if (maxValue < value) {
                    maxValue = value
                }
                if (i == lastIndex) {
                    break
                }
            }
        }
        return maxValue
    }
}

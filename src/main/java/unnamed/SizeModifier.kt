/*
 * Layout modifier node that enforces a minimum size. A specified width or height in Dp is rounded
 * to pixels and raises the child's intrinsic sizes and its minimum constraint, but it never lowers
 * a maximum. Intrinsic queries return the larger of the child's answer and the requested size.
 * measure lifts the minimum on an axis only when the parent's minimum on that axis is zero, then
 * sizes the node to the measured child.
 */
package unnamed

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

internal class SizeModifier(
    var width: Dp,
    var height: Dp,
) : ModifierNode(), LayoutBoundsHolderNode {
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurable: IntrinsicMeasurable,
        height: Int,
    ): Int {
        val childWidth = measurable.minIntrinsicWidth(height)
        // An unspecified width counts as 0, so the child's value passes through unchanged; e.g.
        // width 40.dp at density 2 gives 80 px, and a child minimum of 50 returns 80.
        val constraintWidth = if (width.isSpecified) width.roundToPx() else 0
        return if (childWidth < constraintWidth) {
            constraintWidth
        } else {
            childWidth
        }
    }

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurable: IntrinsicMeasurable,
        height: Int,
    ): Int {
        val childWidth = measurable.maxIntrinsicWidth(height)
        // Same rule as the minimum intrinsic width: the requested width in px is a floor on the
        // child's answer.
        val constraintWidth = if (width.isSpecified) width.roundToPx() else 0
        return if (childWidth < constraintWidth) {
            constraintWidth
        } else {
            childWidth
        }
    }

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurable: IntrinsicMeasurable,
        width: Int,
    ): Int {
        val childHeight = measurable.minIntrinsicHeight(width)
        // An unspecified height counts as 0, so only a specified height can raise the child's
        // intrinsic height.
        val constraintHeight = if (height.isSpecified) height.roundToPx() else 0
        return if (childHeight < constraintHeight) {
            constraintHeight
        } else {
            childHeight
        }
    }

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurable: IntrinsicMeasurable,
        width: Int,
    ): Int {
        val childHeight = measurable.maxIntrinsicHeight(width)
        // Same floor as the minimum intrinsic height, applied to the child's maximum intrinsic
        // height.
        val constraintHeight = if (height.isSpecified) height.roundToPx() else 0
        return if (childHeight < constraintHeight) {
            constraintHeight
        } else {
            childHeight
        }
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Only minWidth and minHeight change; the parent's max bounds pass through untouched, so
        // the child may still grow past the requested size.
        val wrappedConstraints =
            Constraints(
                minWidth =
                    if (!width.isSpecified || constraints.minWidth != 0) {
                        // Kept as is when the width is unspecified or the parent already sets a
                        // nonzero minimum; only a zero minimum is lifted.
                        constraints.minWidth
                    } else {
                        // Clamp the requested width into 0..maxWidth.
                        var widthPx = width.roundToPx()
                        val maxWidth = constraints.maxWidth
                        // A negative requested size becomes 0, since a constraint minimum can't be
                        // negative.
                        if (widthPx < 0) {
                            widthPx = 0
                        }
                        // Clamping to maxWidth keeps minWidth <= maxWidth, which Constraints
                        // requires; e.g. 100 px requested under a max of 60 gives minWidth 60.
                        if (widthPx <= maxWidth) widthPx else maxWidth
                    },
                maxWidth = constraints.maxWidth,
                minHeight =
                    if (!height.isSpecified || constraints.minHeight != 0) {
                        constraints.minHeight
                    } else {
                        // Clamp the requested height into 0..maxHeight.
                        var heightPx = height.roundToPx()
                        val maxHeight = constraints.maxHeight
                        if (heightPx < 0) {
                            heightPx = 0
                        }
                        // Same clamp as for the width: the requested height lands within
                        // 0..maxHeight.
                        if (heightPx <= maxHeight) heightPx else maxHeight
                    },
                maxHeight = constraints.maxHeight,
            )
        val placeable = measurable.measure(wrappedConstraints)
        // The node takes exactly the child's measured size and places the child at its origin.
        return layout(placeable.width, placeable.height) {
            placeable.placeRelative(0, 0)
        }
    }
}

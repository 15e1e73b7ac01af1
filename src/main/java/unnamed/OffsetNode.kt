/*
 * Layout node that measures its child unchanged and places it at an offset computed during
 * placement. With shouldAutoInvalidate off, only updateOffset triggers relayout. When rtlAware is
 * set, the child is placed relative to the layout direction.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset

private class OffsetNode(
    private var offset: (Density) -> IntOffset,
    private var rtlAware: Boolean
) : Modifier.Node(), LayoutModifierNode {

    override val shouldAutoInvalidate: Boolean = false

    /**
     * Measurement is invalidated only when the lambda or the flag differs, e.g. a new lambda
     * instance on each update always invalidates.
     */
    fun updateOffset(offset: (Density) -> IntOffset, rtlAware: Boolean) {
        if (this.offset != offset || this.rtlAware != rtlAware) {
            invalidateMeasurement()
        }
        this.offset = offset
        this.rtlAware = rtlAware
    }

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            val offsetValue = offset(this)
            if (rtlAware) {
                placeable.placeRelativeWithLayer(offsetValue.x, offsetValue.y)
            } else {
                placeable.placeWithLayer(offsetValue.x, offsetValue.y)
            }
        }
    }
}

/*
 * Provides a layout modifier node that displaces its content by an overscroll effect without
 * changing layout size. measure passes the incoming constraints to the child unchanged and reports
 * the child's own size. During placement, placeWithEffectOffset reads the effect's clamped offset,
 * unpacks it into x and y, rounds each to whole pixels and places the child there.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints

class EffectModifierNode(
    val effect: SpringBounceOverscroll,
) : Modifier.Node(), LayoutModifierNode {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // The reported size is the child's unmeasured-by-offset size, so the offset never changes
        // how much space the parent gives this element.
        val placeable = measurable.measure(constraints)

        return layout(
            width = placeable.width,
            height = placeable.height,
        ) {
            placeWithEffectOffset(
                node = this@EffectModifierNode,
                placeable = placeable,
                scope = this,
            )
        }
    }

    companion object {
        private fun placeWithEffectOffset(
            node: EffectModifierNode,
            placeable: Placeable2,
            scope: PlacementScope,
        ) {
            // The offset is read inside the placement block, not during measurement, so it affects
            // only where the child is drawn, not its size.
            val offset = node.effect.getClampedOffset()

            // The offset packs x into the high 32 bits and y into the low 32 bits as float bits.
            val offsetX = NumberUtils.roundToInt(
                Float.fromBits((offset.packedValue shr 32).toInt())
            )
            // For example, packed bits of 3.0f and -2.0f place the child 3 pixels along x and 2
            // pixels back along y.
            val offsetY = NumberUtils.roundToInt(
                Float.fromBits((offset.packedValue and 0xffffffffL).toInt())
            )

            scope.placeRelative(
                placeable = placeable,
                x = offsetX,
                y = offsetY,
            )
        }
    }
}

/*
 * Measures every child with the incoming constraints and sizes the layout to the widest and
 * tallest child.
 */
package unnamed

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

internal object SimpleLayoutPolicy : MeasurePolicy {

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        var width = 0
        var height = 0
        // For children of 100x20 and 40x60 the layout becomes 100x60; with no children it is 0x0.
        val placeables = measurables.mapTo(ArrayList(measurables.size)) {
            val p = it.measure(constraints)
            width = max(p.width, width)
            height = max(p.height, height)
            p
        }
        return layout(
            width,
            height
        ) {
            placeChildren(placeables)
        }
    }

    /**
     * All children go to (0, 0), so later ones draw over earlier ones.
     */
    fun Placeable.PlacementScope.placeChildren(placeables: List<Placeable>) {
        for (p in placeables) {
            p.place(0, 0)
        }
    }
}

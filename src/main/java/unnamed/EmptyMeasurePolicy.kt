package unnamed

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/**
 * A measure policy that places nothing and takes its size from the constraints.
 */
internal object EmptyMeasurePolicy : IntrinsicMeasurePolicy {
    /**
     * One shared block, so no lambda is allocated on each measure pass.
     */
    private val placementBlock: (Placeable.PlacementScope) -> Unit = { Unit }
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        return layout(constraints.l, constraints.k, placement = placementBlock)
    }
}

/*
 * Memoizes one layout calculation: update returns the stored LaneSlots when both the constraints
 * and the density value equal the previous call's, otherwise it records the new inputs, runs the
 * calculation and keeps that result.
 */
package unnamed

import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density

class CachedLayoutMeasure(private val calculation: (Density, Constraints) -> LaneSlots) : Calculator {
    override fun update(density: Density, constraints: Constraints): LaneSlots {
        val lastResult = cachedResult

        // Only the constraints and the density float are compared, not the whole Density.
        return if (lastResult != null && this.constraints == constraints && this.density == density.density) {
            lastResult
        } else {
            this.constraints = constraints
            this.density = density.density
            val newResult = calculation(density, constraints)
            cachedResult = newResult
            newResult
        }
    }

    private var constraints = Constraints()
    private var density: Float = 0f

    /**
     * Null until the first update, so the initial constraints and 0f density can never produce a
     * hit.
     */
    private var cachedResult: LaneSlots? = null
}

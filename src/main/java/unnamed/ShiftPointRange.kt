/*
 * Holds two step indices and a float interpolation value.
 */
package unnamed

data class ShiftPointRange(
    val fromStepIndex: Int,
    val toStepIndex: Int,
    val steppedInterpolation: Float
)

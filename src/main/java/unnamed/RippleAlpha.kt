/*
 * Holds four ripple alpha values, one for each interaction state.
 */
package unnamed

data class RippleAlpha(
    val draggedAlpha: Float,
    val focusedAlpha: Float,
    val hoveredAlpha: Float,
    val pressedAlpha: Float,
) {
    // Compares the alphas as plain float values
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RippleAlpha) return false
        // Float == compares as IEEE numbers, so 0.0f and -0.0f match, and a NaN alpha in two
        // distinct instances never does.
        return draggedAlpha == other.draggedAlpha && focusedAlpha == other.focusedAlpha &&
            hoveredAlpha == other.hoveredAlpha && pressedAlpha == other.pressedAlpha
    }
}

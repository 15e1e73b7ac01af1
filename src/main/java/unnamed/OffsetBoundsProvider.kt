package unnamed

import androidx.compose.ui.input.pointer.PointerEvent

interface OffsetBoundsProvider {
    /**
     * By default bounds are always computed and no event is consumed.
     */
    fun isEnabled(): Boolean = true

    /**
     * Whether [event] is consumed; false by default.
     */
    fun isConsumed(event: PointerEvent): Boolean = false

    /**
     * Compute new bounds given the event and the current bounds.
     */
    fun Density.computeBounds(event: PointerEvent, bounds: OffsetBounds): OffsetBounds
}

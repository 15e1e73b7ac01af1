/*
 * Handles one pointer gesture. While at least two pointers are down, it multiplies a shared zoom
 * factor by the pinch change of each event and clamps the result to the range 0.6 to 3.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class PinchZoomGestureJob(private val zoom: MutableFloatState) {

    suspend operator fun invoke(scope: AwaitPointerEventScope) {
        // Scale with a two-finger pinch until every pointer is released.
        scope.awaitFirstDown(requireUnconsumed = false)
        do {
            val event = scope.awaitPointerEvent()
            val pressed = event.changes.count { it.pressed }
            if (pressed >= 2) {
                val zoomChange = event.calculateZoom()
                if (zoomChange != 1f) {
                    // Example: a scale of 2.5 with a change of 1.5 gives 3.75, which is clamped to
                    // 3.
                    val newScale = (zoom.floatValue * zoomChange).coerceIn(0.6f, 3f)
                    zoom.floatValue = newScale
                    // Consuming the changes marks them as handled for other pointer input
                    // handlers.
                    event.changes.forEach { it.consume() }
                }
            }
        } while (event.changes.any { it.pressed })
    }
}

/*
 * Turns pointer input on the video surface into shared zoom and pan state. gestureActive is set
 * from the first multi-finger event until the gesture ends. Each gesture loops over pointer events
 * until no finger is pressed, and it consumes the events it acts on. Every stored pan passes
 * through scaleRawValue with the current zoom and the surface size. After release, a zoom below
 * 1.02 snaps back to 1 with zero pan.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class GestureSeekHandler(
    private val panelOpen:   MutableState<Boolean>,
    private val gestureActive: MutableState<Boolean>,
    private val zoom:        MutableFloatState,
    private val pan:         MutableState<Offset>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {

        // panelOpen is checked only on entry; the gesture loop below does not check it again.
        if (panelOpen.value) return

        awaitEachGesture {
            // The gesture starts even when another handler has already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
                val pressedCount = event.changes.count { it.pressed }

                // Two or more fingers zoom and pan; a single finger only pans while zoomed in.
                if (pressedCount >= 2) {
                    gestureActive.value = true

                    // Pinch factors multiply the current zoom. For example, zoom 2 and a factor of
                    // 3 give 6, which is clamped to 4.
                    val newZoom = (zoom.floatValue * event.calculateZoom())
                        .coerceIn(1f, 4f)
                    zoom.floatValue = newZoom

                    val rawPan = if (zoom.floatValue > 1f) {
                        pan.value + event.calculatePan()
                    } else {
                        Offset.Zero
                    }

                    val mapped = scaleRawValue(rawPan, zoom.floatValue, size.width, size.height)

                    pan.value = mapped
                    event.changes.forEach { it.consume() }
                } else if (zoom.floatValue > 1f) {
                    pan.value = scaleRawValue(pan.value + event.calculatePan(), zoom.floatValue, size.width, size.height)
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })

            // A near-1 zoom left by an imprecise pinch counts as unzoomed.
            if (zoom.floatValue < 1.02f) {
                zoom.floatValue = 1f
                pan.value = Offset.Zero
            }

            gestureActive.value = false
        }
    }
}

/*
 * Maps one press and drag on a scrubber to times in milliseconds. Each x over the width is clamped
 * to 0..1, multiplied by durationMs and sent to the current seekCallback. startCallback runs once
 * at the down, and endCallback runs once when the tracked pointer lifts or vanishes.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class ThinScrubberSeekJob(private val durationMs:Long,
                          private val startCallback:State<() -> Unit>,
                          private val seekCallback:State<(Long) -> Unit>,
                          private val endCallback:State<() -> Unit>){

    suspend operator fun AwaitPointerEventScope.invoke() {
        val scope = this
        val down = awaitFirstDown(requireUnconsumed = false)
        startCallback.value.invoke()
                // Example: x = 75 on a 300-wide bar with durationMs 60000 gives 0.25 * 60000 =
                // 15000 ms.
                seekCallback.value.invoke(
            ((down.position.x / scope.size.width).coerceIn(0f, 1f) * durationMs).toLong()
        )
        // Ending here too keeps each start call paired with exactly one end call.
        if (!down.pressed) {
            endCallback.value.invoke()
            return
        }
        var result = awaitPointerEvent()
        while (true) {
            // Only the pointer whose id matches the first down's id is tracked.
            val change = result.changes.firstOrNull { it.id == down.id }
            if (change == null) {
                endCallback.value.invoke()
                break
            }
            seekCallback.value.invoke(
                ((change.position.x / scope.size.width).coerceIn(0f, 1f) * durationMs).toLong()
            )
            // Moves are consumed, but the initial down is not.
            change.consume()
            if (!change.pressed) {
                endCallback.value.invoke(); break
            }
            result = awaitPointerEvent()
        }
    }
}

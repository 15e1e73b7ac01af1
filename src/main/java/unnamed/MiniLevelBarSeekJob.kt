/*
 * Turns one press and drag on a bar into levels from 0 to 1. Each x position is divided by the bar
 * width and clamped, then passed to the callback currently held in levelCallback, from the first
 * down until the tracked pointer lifts or disappears.
 */
package unnamed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

class MiniLevelBarSeekJob(private val levelCallback: State<(Float) -> Unit>) {

    suspend operator fun AwaitPointerEventScope.invoke() {
        val scope = this
        val down = awaitFirstDown(requireUnconsumed = false)
                // Example: x = 150 on a 300-wide bar gives 0.5, and positions past either edge
                // clamp to 0 or 1.
                levelCallback.value((down.position.x / scope.size.width).coerceIn(0f, 1f))
        if (!down.pressed) return
        var result = awaitPointerEvent()
        while (true) {
            // Only changes whose id matches the first down's id are followed; when none remains,
            // the loop ends.
            val change = result.changes.firstOrNull { it.id == down.id } ?: break
            levelCallback.value((change.position.x / scope.size.width).coerceIn(0f, 1f))
            change.consume()
            if (!change.pressed) break
            result = awaitPointerEvent()
        }
    }
}

/*
 * Suspend helpers on ScrollableState that run inside a scroll block and return the distance
 * actually consumed.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollableState

suspend fun ScrollableState.scrollBy(value: Float): Float {
    var previousValue = 0f
    scroll {
        previousValue = scrollBy(value)
    }
    return previousValue
}

suspend fun ScrollableState.animateScrollBy(
    value: Float,
    animationSpec: AnimationSpec<Float>
): Float {
    // Each animation frame scrolls the gap between the animated value and the distance consumed so
    // far, e.g. values 30 then 100 scroll 30, then 70.
    var previousValue = 0f
    scroll {
        animate(
            initialValue = 0f,
            targetValue = value,
            animationSpec = animationSpec
        ) { currentValue, _ ->
            previousValue += scrollBy(currentValue - previousValue)
        }
    }
    return previousValue
}

/**
 * An empty scroll block at this priority takes over the scroll, cancelling a running scroll of
 * equal or lower priority.
 */
suspend fun ScrollableState.stopScroll(scrollPriority: MutatePriority = MutatePriority.Default) {
    scroll(scrollPriority) { }
}

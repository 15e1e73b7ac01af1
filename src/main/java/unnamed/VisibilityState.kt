/*
 * Implements VisibilityController with visibility fixed at construction: isVisible returns the
 * constructor flag, isDismissible mirrors persistent, and dismiss, show and reset do nothing.
 */
package unnamed

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.MutatePriority

class VisibilityState(visible: Boolean = true, val persistent: Boolean = true) : VisibilityController {
    private val visibleAtConstruction = visible
    val transitionState = MutableTransitionState(false)

    override fun isVisible(): Boolean {
        return visibleAtConstruction
    }
    override val isDismissible: Boolean
        get() = persistent

    override val visible: MutableTransitionState<Boolean>
        get() = transitionState

    override fun dismiss() {}

    override suspend fun show(mutatePriority: MutatePriority) {}
    override fun reset() {}
}

package unnamed

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.MutatePriority

/**
 * visible and persistent are fixed at construction. dismiss, show and reset do nothing.
 * transitionState starts false whatever visible is.
 */
class VisibilityState(val visible: Boolean = true, val persistent: Boolean = true) : VisibilityController {
    val transitionState = MutableTransitionState(false)

    override val isVisible: Boolean
        get() = visible
    override val isDismissible: Boolean
        get() = persistent

    override fun visible(): MutableTransitionState<Boolean> {
        return transitionState
    }

    override fun dismiss() {}

    override suspend fun show(mutatePriority: MutatePriority?) {}
    override fun reset() {}
}

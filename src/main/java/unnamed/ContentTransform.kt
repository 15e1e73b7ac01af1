/*
 * Bundles the enter and exit transitions, an optional size transform and a z-index used when one
 * piece of content replaces another.
 */
package unnamed

import androidx.compose.runtime.mutableFloatStateOf

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform

class ContentTransform constructor(
    val targetContentEnter: EnterTransition,
    val initialContentExit: ExitTransition,
    targetContentZIndex: Float = 0f,
    val sizeTransform: SizeTransform? = SizeTransform(),
) {
    /**
     * The z-index is read through Compose float state, so composition tracks reads of
     * targetContentZIndex.
     */
    private val targetContentZIndexState = mutableFloatStateOf(targetContentZIndex)

    val targetContentZIndex: Float
        get() = targetContentZIndexState.floatValue
}

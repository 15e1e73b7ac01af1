/*
 * Holds observable width and height, both Int.MAX_VALUE until setSize changes them, and acts as a
 * LazyItemScope whose animateItem returns the modifier unchanged when all three specs are null,
 * otherwise appending an AnimationModifier built from them.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier

class SizeAnimationState : LazyItemScope {
    override fun Modifier.animateItem(
        fadeInSpec: FiniteAnimationSpec<Float>?,
        placementSpec: FiniteAnimationSpec<PackedIntPair>?,
        fadeOutSpec: FiniteAnimationSpec<Float>?,
    ): Modifier = if (fadeInSpec == null && placementSpec == null && fadeOutSpec == null) this
    else then(AnimationModifier(fadeInSpec, placementSpec, fadeOutSpec))

    fun setSize(width: Int, height: Int) {
        this.width.intValue = width
        this.height.intValue = height
    }

    var width = mutableIntStateOf(Int.MAX_VALUE)
        private set
    var height = mutableIntStateOf(Int.MAX_VALUE)
        private set
}

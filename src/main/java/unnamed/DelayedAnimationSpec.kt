/*
 * An animation spec that carries only an integer delay; it vectorizes to DelayedVectorSpec and
 * equals any other instance with the same delay.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector

class DelayedAnimationSpec<T>(
    val delay: Int = 0
) : AnimationSpec<T> {
    override fun <V : AnimationVector> vectorize(converter: ThresholdKey<T, V>): DurationBasedSpec<V> =
        DelayedVectorSpec(delay)

    override fun equals(other: Any?): Boolean = other is DelayedAnimationSpec<*> && other.delay == delay
    override fun hashCode(): Int = delay
}

package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.material3.MotionScheme
import kotlin.math.pow

/** Motion for MotionMode.REDUCED and a disabled system animator: every change jumps to its end. */
object ReducedMotionScheme : MotionScheme {
    override fun <T> defaultSpatialSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> fastSpatialSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> slowSpatialSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> defaultEffectsSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> fastEffectsSpec(): FiniteAnimationSpec<T> = snap()
    override fun <T> slowEffectsSpec(): FiniteAnimationSpec<T> = snap()
}

/**
 * Expressive motion tuned by the spring-energy setting (0 to 100, 50 being the expressive
 * default): more energy makes springs stiffer and bouncier, less makes them softer and calmer.
 * Effects (colour, alpha) never bounce.
 */
class SpringEnergyMotionScheme(energy: Int) : MotionScheme {
    private val level = (energy.coerceIn(0, 100) - 50) / 50f
    private val stiffnessScale = 2f.pow(level)
    private val spatialDamping = (0.8f - 0.2f * level).coerceIn(0.5f, 1f)

    private fun <T> spatial(stiffness: Float): FiniteAnimationSpec<T> =
        spring(dampingRatio = spatialDamping, stiffness = stiffness * stiffnessScale)

    private fun <T> effects(stiffness: Float): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = stiffness * stiffnessScale)

    override fun <T> defaultSpatialSpec(): FiniteAnimationSpec<T> = spatial(380f)
    override fun <T> fastSpatialSpec(): FiniteAnimationSpec<T> = spatial(800f)
    override fun <T> slowSpatialSpec(): FiniteAnimationSpec<T> = spatial(200f)
    override fun <T> defaultEffectsSpec(): FiniteAnimationSpec<T> = effects(1600f)
    override fun <T> fastEffectsSpec(): FiniteAnimationSpec<T> = effects(3800f)
    override fun <T> slowEffectsSpec(): FiniteAnimationSpec<T> = effects(800f)
}

package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * The theme's motion as the screens ask for it: spatial specs for movement and shape, effects
 * specs for colour and alpha. They follow the motion scheme FyloTheme sets from the motion and
 * spring-energy settings.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
object AppMotion {
    @Composable
    fun <T> spatialSpec(): FiniteAnimationSpec<T> = MaterialTheme.motionScheme.defaultSpatialSpec()

    @Composable
    fun <T> effectsSpec(): FiniteAnimationSpec<T> = MaterialTheme.motionScheme.defaultEffectsSpec()

    @Composable
    fun dpSpec(): FiniteAnimationSpec<Dp> = spatialSpec()

    @Composable
    fun <T> spatial(): FiniteAnimationSpec<T> = spatialSpec()

    @Composable
    fun <T> effects(): FiniteAnimationSpec<T> = effectsSpec()
}

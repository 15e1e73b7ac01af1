package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

/** Motion used by the audio player's controls. */
object PlayerMotion {
    /** The play button's corner morph between paused and playing. */
    fun cornerSpec(): AnimationSpec<Dp> =
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
}

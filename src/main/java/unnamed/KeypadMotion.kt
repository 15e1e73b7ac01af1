package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

/** Motion of the lock keypad's keys. */
object KeypadMotion {
    /** A quick, slightly bouncy spring for the key corners. */
    fun cornerSpec(): AnimationSpec<Dp> =
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium)
}

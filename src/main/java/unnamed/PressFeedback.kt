package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/** The scale a pressable card draws at: slightly smaller while pressed, animated back on release. */
@Composable
fun animatePressScale(interactionSource: InteractionSource): Float {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = MaterialTheme.motionScheme.fastSpatialSpec(),
        label = "pressScale",
    )
    return scale
}

/** Tints the element's shape while the interaction source reports a press (used with indication = null). */
fun Modifier.pressFeedback(interactionSource: InteractionSource, shape: Shape): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    val tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    background(if (pressed) tint else Color.Transparent, shape)
}

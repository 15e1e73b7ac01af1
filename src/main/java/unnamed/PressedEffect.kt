/*
 * Scales a composable down to 94% while the given interaction source reports a press, and animates
 * it back to full size on release. Drawing goes through a graphics layer that uses the given
 * shape.
 */
package unnamed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer

/** Shrinks the element a little while [interactionSource] is pressed, keeping its [shape]. */
@Composable
fun Modifier.pressedEffect(interactionSource: InteractionSource, shape: Shape): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "pressedScale")
    // The shape becomes the layer's outline, and scaling happens around the layer's centre, the
    // default transform origin.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
        this.shape = shape
    }
}

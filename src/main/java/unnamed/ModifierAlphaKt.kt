/*
 * Applies alpha through a clipping graphics layer, unless alpha is exactly 1.
 */
package unnamed

import androidx.compose.ui.graphics.graphicsLayer

import androidx.compose.ui.Modifier

internal fun Modifier.applyAlpha(alpha: Float) =
    if (alpha == 1.0f) {
        this
    } else {
        this.graphicsLayer(alpha = alpha, clip = true)
    }

/*
 * Contract for an object that exposes a graphics layer and accepts a replacement.
 */
package unnamed

import androidx.compose.ui.graphics.layer.GraphicsLayer

interface LayerHost {
    val layer: GraphicsLayer
    fun setLayer(layer: GraphicsLayer)
}

/*
 * Pairs an image bitmap with four float edge coordinates.
 */
package unnamed

import androidx.compose.ui.graphics.ImageBitmap

class ImageBounds(
    val image: ImageBitmap,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)

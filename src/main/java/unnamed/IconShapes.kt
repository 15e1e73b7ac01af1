package unnamed

import androidx.compose.material3.MaterialShapes
import androidx.graphics.shapes.RoundedPolygon

/** The expressive shapes the AI tool heroes put their icon in. */
object IconShapes {
    val enhancer: RoundedPolygon get() = MaterialShapes.Sunny
}

package unnamed

import androidx.compose.material3.MaterialShapes
import androidx.graphics.shapes.RoundedPolygon

/** The expressive polygons the tool screens put behind their badges. */
object PolygonPresets {
    /** Behind the large icon of a tool's hero card. */
    val heroBadge: RoundedPolygon get() = MaterialShapes.Cookie9Sided

    /** Behind a list row's app icon. */
    val iconBadge: RoundedPolygon get() = MaterialShapes.Cookie6Sided
}

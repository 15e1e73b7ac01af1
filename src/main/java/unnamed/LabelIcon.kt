/*
 * Defines the rounded label icon as a lazily built ImageVector. The getter returns labelCache when
 * it is set. Otherwise it builds a 24 by 24 dp vector on a 24-unit viewport with one black-filled
 * path, stores it in labelCache and returns it.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

val Icons.Rounded.Label: ImageVector
    get() {
        val cached = labelCache
        if (cached != null) {
            return cached
        }
        val builder = ImageVector.Builder(name = "Rounded.Label", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false)
        val fillType = DefaultFillType
        val fill = SolidColor(Color.Black)
        val strokeCap = StrokeCap.Butt
        val strokeJoin = StrokeJoin.Bevel
        // The path traces a rectangle with rounded left corners from x 3 to about x 16. It then
        // narrows to a point on the right, with a slightly rounded tip at x 21.59 between y 11.42
        // and 12.58, and closes back at the starting point.
        val path = PathBuilder().apply {
            moveTo(17.63f, 5.84f)
            curveTo(17.27f, 5.33f, 16.67f, 5.0f, 16.0f, 5.0f)
            lineTo(5.0f, 5.01f)
            curveTo(3.9f, 5.01f, 3.0f, 5.9f, 3.0f, 7.0f)
            verticalLineToRelative(10.0f)
            curveToRelative(0.0f, 1.1f, 0.9f, 1.99f, 2.0f, 1.99f)
            lineTo(16.0f, 19.0f)
            curveToRelative(0.67f, 0.0f, 1.27f, -0.33f, 1.63f, -0.84f)
            lineToRelative(3.96f, -5.58f)
            curveToRelative(0.25f, -0.35f, 0.25f, -0.81f, 0.0f, -1.16f)
            lineToRelative(-3.96f, -5.58f)
            close()
        }
        val icon = builder.addPath(path.nodes, fillType, "", fill, 1.0f, null, 1.0f, 1.0f, strokeCap, strokeJoin, 1.0f).build()
        labelCache = icon
        return icon
    }

@JvmField
var labelCache: ImageVector? = null

/*
 * Builds the vector for Icons.Rounded.getContentPaste on the first read and keeps it in
 * cachedContentPaste, so every later read returns that same instance. Its one path has three
 * closed subpaths filled black under the default nonzero rule. The two inner subpaths wind
 * opposite to the outer one, so they cut holes instead of adding fill.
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

@JvmField
var cachedContentPaste: ImageVector? = null

public val Icons.Rounded.getContentPaste: ImageVector
    get() {
        val cached = cachedContentPaste
        if (cached != null) {
            return cached
        }
        val builder = ImageVector.Builder(name = "Rounded.ContentPaste", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false)
        val pathFillType = DefaultFillType
        val fill = SolidColor(Color.Black)
        val strokeLineCap = StrokeCap.Butt
        val strokeLineJoin = StrokeJoin.Bevel
        val path = PathBuilder()
        // Outer contour: from (19,2) left to (14.82,2), up over a bulge peaking at (12,0), back
        // down to (9.18,2), then a rectangle spanning x 3..21 and y 2..22 with corners of radius
        // 2, traced counterclockwise on screen.
        path.moveTo(19.0f, 2.0f)
        path.horizontalLineToRelative(-4.18f)
        path.curveTo(14.4f, 0.84f, 13.3f, 0.0f, 12.0f, 0.0f)
        path.reflectiveCurveTo(9.6f, 0.84f, 9.18f, 2.0f)
        path.lineTo(5.0f, 2.0f)
        path.curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
        path.verticalLineToRelative(16.0f)
        path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
        path.horizontalLineToRelative(14.0f)
        path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
        path.lineTo(21.0f, 4.0f)
        path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
        path.close()
        // Circle of radius 1 around (12,3), traced clockwise through (12,2), (13,3), (12,4) and
        // (11,3).
        path.moveTo(12.0f, 2.0f)
        path.curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
        path.reflectiveCurveToRelative(-0.45f, 1.0f, -1.0f, 1.0f)
        path.reflectiveCurveToRelative(-1.0f, -0.45f, -1.0f, -1.0f)
        path.reflectiveCurveToRelative(0.45f, -1.0f, 1.0f, -1.0f)
        path.close()
        // Clockwise inner contour with sides at x 5 and 19 and bottom at y 20; a notch dips from y
        // 4 down to y 7 between x 7 and 17.
        path.moveTo(18.0f, 20.0f)
        path.lineTo(6.0f, 20.0f)
        path.curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
        path.lineTo(5.0f, 5.0f)
        path.curveToRelative(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
        path.horizontalLineToRelative(1.0f)
        path.verticalLineToRelative(1.0f)
        path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
        path.horizontalLineToRelative(6.0f)
        path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
        path.lineTo(17.0f, 4.0f)
        path.horizontalLineToRelative(1.0f)
        path.curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
        path.verticalLineToRelative(14.0f)
        path.curveToRelative(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
        path.close()
        // The stroke is null, so cap, join and stroke width have no visible effect.
        val icon = builder.addPath( path.nodes, pathFillType, "", fill, 1.0f, null, 1.0f, 1.0f,
            strokeLineCap, strokeLineJoin, 1.0f).build()
        cachedContentPaste = icon
        return icon
    }

/*
 * Builds a rounded horizontal-bar vector icon on first access and keeps it in a file-level
 * variable, so later reads of the extension property return the same ImageVector without
 * rebuilding the path.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

private var cachedHorizontalRuleIcon: ImageVector? = null

val Icons.Rounded.HorizontalRule: ImageVector
    get() {
        // Once an icon has been built, it is returned directly and the builder below is skipped.
        if (cachedHorizontalRuleIcon != null) {
            return cachedHorizontalRuleIcon!!
        }

        val builder = ImageVector.Builder(name = "Rounded.HorizontalRule", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        val fillType = PathFillType.NonZero
        val fill = SolidColor(Color.Black)
        val strokeCap = StrokeCap.Butt
        val strokeJoin = StrokeJoin.Bevel
        val path = PathBuilder()

        // Traces a bar from x 4 to 20 and y 11 to 13 on the 24-unit viewport: straight edges along
        // y 13 and y 11, joined at each end by curves of radius 1 that round the caps.
        path.moveTo(19.0f, 13.0f)
        path.horizontalLineTo(5.0f)
        path.curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
        path.verticalLineToRelative(0.0f)
        path.curveToRelative(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
        path.horizontalLineToRelative(14.0f)
        path.curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
        path.verticalLineToRelative(0.0f)
        path.curveTo(20.0f, 12.55f, 19.55f, 13.0f, 19.0f, 13.0f)
        path.close()

        // Adds the path as a black fill with no stroke, then stores the built icon in the cache
        // before returning it.
        val icon = builder.addPath(path.nodes, fillType, "", fill, 1.0f, null, 1.0f, 1.0f, strokeCap, strokeJoin, 1.0f, 0.0f, 1.0f, 0.0f).build()
        cachedHorizontalRuleIcon = icon
        return icon
    }

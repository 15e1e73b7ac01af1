/*
 * Builds a 24x24 rounded pause glyph as an ImageVector on the first request and keeps it in the
 * object, so later calls return that same instance. Its two filled bars are traced with absolute
 * and relative path commands.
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

object PauseIcons {

    private var pauseIcon: ImageVector? = null

    fun getPauseIcon(iconGroup: Icons.Rounded): ImageVector {
        pauseIcon?.let { return it }

        val pauseIcon = ImageVector.Builder(
            name = "Rounded.Pause",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false
        ).addPath(
            pathData = PathBuilder().apply {
                // First bar spans x 6 to 10 and y 5 to 19, with 2-unit curves rounding its top and
                // bottom ends; the path starts at the bottom centre and runs clockwise.
                moveTo(8f, 19f)
                curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f)
                lineTo(10f, 7f)
                curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
                reflectiveCurveToRelative(-2f, 0.9f, -2f, 2f)
                verticalLineToRelative(10f)
                curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                close()
                // Second bar mirrors the first over x 14 to 18, starting at its upper left edge;
                // fill is solid black and there is no stroke.
                moveTo(14f, 7f)
                verticalLineToRelative(10f)
                curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                reflectiveCurveToRelative(2f, -0.9f, 2f, -2f)
                lineTo(18f, 7f)
                curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
                reflectiveCurveToRelative(-2f, 0.9f, -2f, 2f)
                close()
            }.nodes,
            pathFillType = DefaultFillType,
            name = "",
            fill = SolidColor(Color.Black),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 1f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Bevel,
            strokeLineMiter = 1f
        ).build()
        // The local val shadows the property, so this is needed to store it in the cache.
        this.pauseIcon = pauseIcon

        return pauseIcon
    }
}

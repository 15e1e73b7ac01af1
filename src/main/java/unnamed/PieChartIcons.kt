/*
 * Builds a 24 by 24 filled vector icon of three rounded pie segments with ImageVector.Builder, and
 * keeps it in a field so that later calls return the same instance. getPieChartIcon is the only
 * entry point: the first call does the path work, and every later call returns the cached icon.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// The Rounded.PieChart icon, built on first use and cached.
object PieChartIcons {
    /**
     * Null means the icon has not been built yet; after the first call it holds the one built
     * instance.
     */
    private var cachedPieChartIcon: ImageVector? = null

    fun getPieChartIcon(): ImageVector {
        cachedPieChartIcon?.let { return it }

        // The viewport matches the 24dp default size, so each path unit is one dp, and autoMirror
        // is off, so the layout is not flipped in right-to-left locales.
        val icon = ImageVector.Builder(
            name = "Rounded.PieChart",
            defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f,
            autoMirror = false
        ).apply {
            path(
                fill = SolidColor(Color.Black),
                fillAlpha = 1f,
                stroke = null,
                strokeAlpha = 1f,
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Bevel,
                strokeLineMiter = 1f,
                pathFillType = PathFillType.NonZero
            ) {
                // Left segment: a half disc whose straight edge runs down x = 11 from y 3.18 to
                // 20.82 (3.18 + 17.64), then arcs round through x = 2 and back up to the start.
                moveTo(x = 11f, y = 3.18f)
                verticalLineToRelative(dy = 17.64f)
                curveToRelative(0f, 0.64f, -0.59f, 1.12f, -1.21f, 0.98f)
                curveTo(5.32f, 20.8f, 2f, 16.79f, 2f, 12f)
                reflectiveCurveToRelative(3.32f, -8.8f, 7.79f, -9.8f)
                curveToRelative(0.62f, -0.14f, 1.21f, 0.34f, 1.21f, 0.98f)
                close()
                // Upper-right segment: it starts at x 13.03, about 2 units right of the left half,
                // and its cut edge ends near y 10.99 (3.18 + 6.81 + 1).
                moveTo(13.03f, 3.18f)
                verticalLineToRelative(6.81f)
                curveToRelative(0f, 0.55f, 0.45f, 1f, 1f, 1f)
                horizontalLineToRelative(6.79f)
                curveToRelative(0.64f, 0f, 1.12f, -0.59f, 0.98f, -1.22f)
                curveToRelative(-0.85f, -3.76f, -3.8f, -6.72f, -7.55f, -7.57f)
                curveToRelative(-0.63f, -0.14f, -1.22f, 0.34f, -1.22f, 0.98f)
                close()
                // Lower-right segment: it mirrors the upper one below the cut and starts at y
                // 14.01, so the two right pieces sit about 3 units apart.
                moveTo(13.03f, 14.01f)
                verticalLineToRelative(6.81f)
                curveToRelative(0f, 0.64f, 0.59f, 1.12f, 1.22f, 0.98f)
                curveToRelative(3.76f, -0.85f, 6.71f, -3.82f, 7.56f, -7.58f)
                curveToRelative(0.14f, -0.62f, -0.35f, -1.22f, -0.98f, -1.22f)
                horizontalLineToRelative(-6.79f)
                curveToRelative(-0.56f, 0.01f, -1.01f, 0.46f, -1.01f, 1.01f)
                close()
            }
        }.build()

        cachedPieChartIcon = icon
        return icon
    }
}

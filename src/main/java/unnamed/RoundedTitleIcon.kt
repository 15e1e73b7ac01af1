/*
 * Defines a rounded title icon as a 24 by 24 vector that is built the first time the
 * Icons.Rounded.Title property is read. The result is cached in a file-level variable, so later
 * reads return the same ImageVector without rebuilding the path.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Stays null until the property is first read, then holds the built icon for every later read.
 */
private var cachedTitleIcon: ImageVector? = null

val Icons.Rounded.Title: ImageVector get() {
    if (cachedTitleIcon != null) {
        return cachedTitleIcon!!
    }
    cachedTitleIcon = ImageVector.Builder(
        name = "Rounded.Title",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = false
    ).apply {
        path(
            fill = SolidColor(Color.Black),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 1.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 1.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // Outlines a T filled black with the nonzero rule. The top bar is rounded and spans x
            // 5 to 19 between y 4 and 7. The stem is 3 units wide, from x 10.5 to 13.5, and drops
            // to a rounded end at y 19.
            moveTo(5f, 5.5f)
            curveTo(5f, 6.33f, 5.67f, 7f, 6.5f, 7f)
            horizontalLineToRelative(4f)
            verticalLineToRelative(10.5f)
            curveToRelative(0f, 0.83f, 0.67f, 1.5f, 1.5f, 1.5f)
            reflectiveCurveToRelative(1.5f, -0.67f, 1.5f, -1.5f)
            verticalLineTo(7f)
            horizontalLineToRelative(4f)
            curveToRelative(0.83f, 0f, 1.5f, -0.67f, 1.5f, -1.5f)
            reflectiveCurveTo(18.33f, 4f, 17.5f, 4f)
            horizontalLineToRelative(-11f)
            curveTo(5.67f, 4f, 5f, 4.67f, 5f, 5.5f)
            close()
        }
    }.build()
    return cachedTitleIcon!!
}

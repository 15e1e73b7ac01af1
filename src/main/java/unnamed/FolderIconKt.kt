/*
 * Lazily builds a 24 by 24 rounded folder outline as an extension property on Icons.Rounded, and
 * caches it in a file-private variable so later reads return the same ImageVector instead of
 * rebuilding it.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

val Icons.Rounded.Folder: ImageVector
    get() {
        if (_folder != null) {
            return _folder!!
        }
        // The viewport equals the default size, so one path unit maps to one dp.
        _folder = ImageVector.Builder(
            name = "Rounded.Folder",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            // The fill is solid black and the stroke is null, so the stroke settings below draw
            // nothing.
            path(
                fill = SolidColor(Color.Black),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
                strokeLineMiter = 1.0f,
                pathFillType = DefaultFillType
            ) {
                // Starts at the lower right of the tab and goes round the outline, ending back at
                // the start point.
                moveTo(10.59f, 4.59f)
                curveTo(10.21f, 4.21f, 9.7f, 4.0f, 9.17f, 4.0f)
                horizontalLineTo(4.0f)
                curveToRelative(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
                lineTo(2.0f, 18.0f)
                curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                // Relative commands add to the current point: after the curve above the pen is at
                // (4, 20), so adding 16 moves it to x = 20 along the bottom edge.
                horizontalLineToRelative(16.0f)
                curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                verticalLineTo(8.0f)
                curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                horizontalLineToRelative(-8.0f)
                // From (20, 6), going left 8 gives (12, 6), and then (-1.41, -1.41) gives (10.59,
                // 4.59), which is the moveTo point, so close adds no visible segment.
                lineToRelative(-1.41f, -1.41f)
                close()
            }
        }.build()
        return _folder!!
    }

/**
 * Cache behind the getter; it is null until the first read.
 */
private var _folder: ImageVector? = null

/*
 * Builds a rounded bookmarks icon on a 24-unit viewport the first time it is requested, then keeps
 * it in a file-level cache so later calls return the same ImageVector. A single filled path holds
 * two closed shapes: a back bookmark outline and a front bookmark with a notched base.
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

/**
 * Null until the first build; after that it holds the finished icon.
 */
private var _bookmarks: ImageVector? = null

internal fun IconBuilder.getBookmarks(): ImageVector {
    _bookmarks?.let { return it }

    return ImageVector.Builder(
        name      = "Rounded.Bookmarks",
        defaultWidth  = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = false
    ).apply {
        path(
            fill = SolidColor(Color.Black),
            stroke = null, strokeLineWidth = 1f,
            strokeLineCap  = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 1f, pathFillType = PathFillType.NonZero
        ) {

            // Back shape: starts at (19, 18), runs to (21, 19) and then up the right edge to the
            // top.
            moveTo(19f, 18f)
            lineToRelative(2f, 1f)
            verticalLineTo(3f)
            curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
            horizontalLineTo(8.99f)
            curveTo(7.89f, 1f, 7f, 1.9f, 7f , 3f)

            horizontalLineToRelative(10f)
            curveToRelative(1.1f, 0f, 2f, 0.9f, 2f, 2f)
            verticalLineToRelative(13f)
            close()


            // Front shape: its base runs from (3, 23) up to the notch at (10, 20) and back down to
            // (17, 23).
            moveTo(15f, 5f)
            horizontalLineTo(5f)
            curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f)
            verticalLineToRelative(16f)
            lineToRelative(7f, -3f)
            lineToRelative(7f, 3f)
            verticalLineTo(7f)
            curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
            close()
        }
    }.build().also { _bookmarks = it }
}

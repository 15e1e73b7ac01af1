/*
 * Builds a 24 by 24 Rounded.Cached vector icon the first time Icons.Rounded.Cached is read and
 * keeps it in _cached, so later reads return the same ImageVector. The icon is one black-filled
 * path made of two closed shapes.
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
import androidx.compose.ui.unit.Dp

/**
 * Null until the first read of Icons.Rounded.Cached and never cleared afterwards.
 */
private var _cached: ImageVector? = null
val Icons.Rounded.Cached: ImageVector
    get() {
        if (_cached != null) {
            return _cached!!
        }

        // Viewport and size are both 24, so one path unit is one dp. The positional addPath
        // arguments give a solid black fill at alpha 1 with no stroke, and autoMirror false keeps
        // the icon unflipped in right-to-left layouts.
        _cached = ImageVector.Builder("Rounded.Cached", Dp(24.0f), Dp(24.0f), 24.0f, 24.0f, autoMirror = false)
            .addPath(
                PathBuilder().apply {
                    moveTo(18.65f, 8.35f)
                    // Relative commands offset from the current point. From (18.65, 8.35) this
                    // line ends at (15.86, 11.14), and the next curve ends at (16.21, 12.0).
                    lineToRelative(-2.79f, 2.79f)
                    curveToRelative(-0.32f, 0.32f, -0.1f, 0.86f, 0.35f, 0.86f)
                    horizontalLineTo(18.0f)
                    // Starting from (18, 12), which horizontalLineTo set, this curve ends at (12,
                    // 18).
                    curveToRelative(0.0f, 3.31f, -2.69f, 6.0f, -6.0f, 6.0f)
                    curveToRelative(-0.79f, 0.0f, -1.56f, -0.15f, -2.25f, -0.44f)
                    curveToRelative(-0.36f, -0.15f, -0.77f, -0.04f, -1.04f, 0.23f)
                    curveToRelative(-0.51f, 0.51f, -0.33f, 1.37f, 0.34f, 1.64f)
                    curveToRelative(0.91f, 0.37f, 1.91f, 0.57f, 2.95f, 0.57f)
                    curveToRelative(4.42f, 0.0f, 8.0f, -3.58f, 8.0f, -8.0f)
                    horizontalLineToRelative(1.79f)
                    curveToRelative(0.45f, 0.0f, 0.67f, -0.54f, 0.35f, -0.85f)
                    lineToRelative(-2.79f, -2.79f)
                    curveToRelative(-0.19f, -0.2f, -0.51f, -0.2f, -0.7f, -0.01f)
                    close()
                    // Starts the second shape, placed by absolute coordinates after the first
                    // shape closes.
                    moveTo(6.0f, 12.0f)
                    curveToRelative(0.0f, -3.31f, 2.69f, -6.0f, 6.0f, -6.0f)
                    curveToRelative(0.79f, 0.0f, 1.56f, 0.15f, 2.25f, 0.44f)
                    curveToRelative(0.36f, 0.15f, 0.77f, 0.04f, 1.04f, -0.23f)
                    curveToRelative(0.51f, -0.51f, 0.33f, -1.37f, -0.34f, -1.64f)
                    curveTo(14.04f, 4.2f, 13.04f, 4.0f, 12.0f, 4.0f)
                    curveToRelative(-4.42f, 0.0f, -8.0f, 3.58f, -8.0f, 8.0f)
                    horizontalLineTo(2.21f)
                    curveToRelative(-0.45f, 0.0f, -0.67f, 0.54f, -0.35f, 0.85f)
                    lineToRelative(2.79f, 2.79f)
                    curveToRelative(0.2f, 0.2f, 0.51f, 0.2f, 0.71f, 0.0f)
                    lineToRelative(2.79f, -2.79f)
                    curveToRelative(0.31f, -0.31f, 0.09f, -0.85f, -0.36f, -0.85f)
                    horizontalLineTo(6.0f)
                    close()
                }.nodes,
                DefaultFillType,
                "",
                SolidColor(Color.Black),
                1.0f,
                null,
                1.0f,
                1.0f,
                StrokeCap.Butt,
                StrokeJoin.Bevel,
                1.0f,
            )
            .build()

        return _cached!!
    }

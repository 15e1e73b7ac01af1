/*
 * Exposes a rounded upward-arrow icon as an extension property on Icons.Rounded, built lazily on
 * first read. The vector is stored in the file-private nullable field below, and later reads
 * return that stored instance. The arrow is a single filled black path in a 24 by 24 viewport.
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

public val Icons.Rounded.ArrowUpward: ImageVector
    get() {
        // A non-null cache means the path has already been built, so building is skipped.
        if (_arrowUpward != null) {
            return _arrowUpward!!
        }
        // The viewport matches the 24 dp default size, so one path unit equals one dp at default
        // size.
        _arrowUpward = ImageVector.Builder(
            name = "Rounded.ArrowUpward",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
            autoMirror = false
        ).apply {
            // Only the fill draws because stroke is null, so the stroke width, cap, join and miter
            // values have no visible effect.
            path(
                pathFillType = DefaultFillType,
                fill = SolidColor(Color.Black),
                stroke = null,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 1.0f
            ) {
                // The outline starts at the bottom right of the shaft, rises to the arrowhead base
                // at y 7.83, and runs out the right arm. It rounds the tip near (12, 4.71), comes
                // back along the left arm, and goes down the shaft's left edge.
                moveTo(13.0f, 19.0f)
                verticalLineTo(7.83f)
                lineToRelative(4.88f, 4.88f)
                curveToRelative(0.39f, 0.39f, 1.03f, 0.39f, 1.42f, 0.0f)
                curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
                lineToRelative(-6.59f, -6.59f)
                curveToRelative(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f)
                lineToRelative(-6.6f, 6.58f)
                curveToRelative(-0.39f, 0.39f, -0.39f, 1.02f, 0.0f, 1.41f)
                curveToRelative(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f)
                lineTo(11.0f, 7.83f)
                verticalLineTo(19.0f)
                // The rounded bottom runs from (11, 19) through (12, 20) back to (13, 19); the
                // reflective curve mirrors the previous control point.
                curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
                reflectiveCurveToRelative(1.0f, -0.45f, 1.0f, -1.0f)
                close()
            }
        }.build()
        return _arrowUpward!!
    }

private var _arrowUpward: ImageVector? = null

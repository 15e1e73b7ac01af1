/*
 * Builds a 24 by 24 rounded unarchive ImageVector with a single black-filled path on first access,
 * stores it in a top-level field, and returns that stored instance on later reads.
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

public val Icons.Rounded.Unarchive: ImageVector
    get() {
        // Returns the cached vector when it has already been built.
        cachedUnarchive?.let { return it }
        val builder = ImageVector.Builder(
            name = "Rounded.Unarchive",
            defaultWidth = Dp(24.0f),
            defaultHeight = Dp(24.0f),
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
            autoMirror = false
        )
        val pathData = PathBuilder().apply {
            // Outer box spanning x 3 to 21 and y 3 to 21, with angled upper corners and rounded
            // bottom corners.
            moveTo(20.55f, 5.22f)
            lineToRelative(-1.39f, -1.68f)
            curveTo(18.88f, 3.21f, 18.47f, 3.0f, 18.0f, 3.0f)
            lineTo(6.0f, 3.0f)
            curveToRelative(-0.47f, 0.0f, -0.88f, 0.21f, -1.15f, 0.55f)
            lineTo(3.46f, 5.22f)
            curveTo(3.17f, 5.57f, 3.0f, 6.01f, 3.0f, 6.5f)
            lineTo(3.0f, 19.0f)
            curveToRelative(0.0f, 1.1f, 0.89f, 2.0f, 2.0f, 2.0f)
            horizontalLineToRelative(14.0f)
            curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
            lineTo(21.0f, 6.5f)
            curveToRelative(0.0f, -0.49f, -0.17f, -0.93f, -0.45f, -1.28f)
            close()
            // Arrow pointing up with its tip near (12, 9.65), a head spanning x 6.5 to 17.5 at y
            // 15, and a stem from x 10 to 14 reaching down to y 17.
            moveTo(12.35f, 9.85f)
            lineTo(17.5f, 15.0f)
            lineTo(14.0f, 15.0f)
            verticalLineToRelative(2.0f)
            horizontalLineToRelative(-4.0f)
            verticalLineToRelative(-2.0f)
            lineTo(6.5f, 15.0f)
            lineToRelative(5.15f, -5.15f)
            curveToRelative(0.19f, -0.19f, 0.51f, -0.19f, 0.7f, 0.0f)
            close()
            // Thin strip between y 4 and y 5 along the top of the box.
            moveTo(5.12f, 5.0f)
            lineToRelative(0.82f, -1.0f)
            horizontalLineToRelative(12.0f)
            lineToRelative(0.93f, 1.0f)
            lineTo(5.12f, 5.0f)
            close()
        }.nodes
        cachedUnarchive = builder.addPath(
            pathData = pathData,
            pathFillType = DefaultFillType,
            name = "",
            fill = SolidColor(Color.Black),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 1.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Bevel,
            strokeLineMiter = 1.0f
        ).build()
        return cachedUnarchive!!
    }

/**
 * Null until the getter first runs.
 */
private var cachedUnarchive: ImageVector? = null

/*
 * Defines a rounded branding-watermark icon as an extension property on Icons.Rounded. The
 * ImageVector is built on first access and kept in a file-level cache, so later reads return the
 * same instance.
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

/**
 * Stays null until the getter first runs.
 */
private var cachedWatermark: ImageVector? = null

val Icons.Rounded.brandingWatermark: ImageVector
    get() {
        cachedWatermark?.let { return it }
        // The 24 by 24 viewport matches the 24 dp default size, so path units map one to one onto
        // dp.
        return ImageVector.Builder(
            name = "Rounded.BrandingWatermark",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false,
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
                pathFillType = DefaultFillType,
            ) {
                // First subpath: the outer rectangle spanning x 1 to 23 and y 3 to 21, with
                // corners of radius 2.
                moveTo(21f, 3f)
                lineTo(3f, 3f)
                curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f)
                verticalLineToRelative(14f)
                curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                horizontalLineToRelative(18f)
                curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f)
                lineTo(23f, 5f)
                curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
                close()
                // Second subpath: a smaller box spanning x 12 to 21 and y 13 to 19 with radius-1
                // corners. It is wound opposite to the outer outline, so the non-zero fill leaves
                // it as a hole in the lower right.
                moveTo(20f, 19f)
                horizontalLineToRelative(-7f)
                curveToRelative(-0.55f, 0f, -1f, -0.45f, -1f, -1f)
                verticalLineToRelative(-4f)
                curveToRelative(0f, -0.55f, 0.45f, -1f, 1f, -1f)
                horizontalLineToRelative(7f)
                curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
                verticalLineToRelative(4f)
                curveToRelative(0f, 0.55f, -0.45f, 1f, -1f, 1f)
                close()
            }
        }.build().also { cachedWatermark = it }
    }

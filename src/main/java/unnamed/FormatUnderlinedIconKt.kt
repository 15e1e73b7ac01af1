/*
 * Defines a rounded "format underlined" icon as an extension property on Icons.Rounded, drawing a
 * letter U and a bar under it on a 24 by 24 viewport. The getter first checks a file-private
 * cache. If the cache is empty, it builds the ImageVector with one black-filled path, stores it
 * and returns it, so later reads get that same instance.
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

// Built on first access and reused afterwards.
private var cachedFormatUnderlined: ImageVector? = null

public val Icons.Rounded.FormatUnderlined: ImageVector
    get() {
        // Copying the mutable top-level var into a local lets the null check smart-cast it to a
        // non-null ImageVector.
        val current = cachedFormatUnderlined
        if (current != null) {
            return current
        }

        val image =
            ImageVector.Builder(
                name = "Rounded.FormatUnderlined",
                defaultWidth = 24.dp,
                defaultHeight = 24.dp,
                viewportWidth = 24F,
                viewportHeight = 24F,
            )
                .apply {
                    // One path holds two closed subpaths, the letter and the bar, filled with
                    // NonZero. Stroke is null, so the stroke width, cap, join and miter settings
                    // do not affect what is drawn.
                    path(
                        fill = SolidColor(Color.Black),
                        fillAlpha = 1F,
                        stroke = null,
                        strokeAlpha = 1F,
                        strokeLineWidth = 1F,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Bevel,
                        strokeLineMiter = 1F,
                        pathFillType = PathFillType.NonZero,
                    ) {
                        // The first subpath starts at (12.79, 16.95) near the bottom of the letter
                        // and goes up the right arm to y 4.25. It rounds over a cap spanning x
                        // 15.5 to 18, then runs down the inside. It follows the inner bowl and the
                        // left arm, whose cap spans x 6 to 8.5, and closes back at the start.
                        moveTo(12.79F, 16.95F)
                        curveToRelative(3.03F, -0.39F, 5.21F, -3.11F, 5.21F, -6.16F)
                        verticalLineTo(4.25F)
                        curveTo(18F, 3.56F, 17.44F, 3F, 16.75F, 3F)
                        reflectiveCurveToRelative(-1.25F, 0.56F, -1.25F, 1.25F)
                        verticalLineToRelative(6.65F)
                        curveToRelative(0F, 1.67F, -1.13F, 3.19F, -2.77F, 3.52F)
                        curveToRelative(-2.25F, 0.47F, -4.23F, -1.25F, -4.23F, -3.42F)
                        verticalLineTo(4.25F)
                        curveTo(8.5F, 3.56F, 7.94F, 3F, 7.25F, 3F)
                        reflectiveCurveTo(6F, 3.56F, 6F, 4.25F)
                        verticalLineTo(11F)
                        curveToRelative(0F, 3.57F, 3.13F, 6.42F, 6.79F, 5.95F)
                        close()
                        // The second subpath is the underline bar, spanning x 5 to 19 and y 19 to
                        // 21. Its ends are rounded with curves of radius about 1.
                        moveTo(5F, 20F)
                        curveToRelative(0F, 0.55F, 0.45F, 1F, 1F, 1F)
                        horizontalLineToRelative(12F)
                        curveToRelative(0.55F, 0F, 1F, -0.45F, 1F, -1F)
                        reflectiveCurveToRelative(-0.45F, -1F, -1F, -1F)
                        horizontalLineTo(6F)
                        curveToRelative(-0.55F, 0F, -1F, 0.45F, -1F, 1F)
                        close()
                    }
                }
                .build()

        // Caching here means the path commands above run only while the cache is still null.
        cachedFormatUnderlined = image
        return image
    }

/*
 * Builds and caches a 24 by 24 rounded shield icon as an extension on Icons.Rounded. The first
 * call builds an ImageVector with one black, nonzero-filled path and stores it in a file-level
 * variable. Later calls return that stored instance.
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

private var instance: ImageVector? = null

fun Icons.Rounded.getShield(): ImageVector {
    instance?.let { return it }
    instance = ImageVector.Builder(
        name = "Rounded.Shield",
        defaultWidth = 24.0.dp,
        defaultHeight = 24.0.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Stroke is null, so only the fill settings affect drawing.
        path(
            fill = SolidColor(Color.Black),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineWidth = 1.0f,
            strokeLineMiter = 1.0f,
            pathFillType = PathFillType.NonZero,
        ) {
            // The outline starts near the top centre and runs down the left side to the bottom
            // tip. It then goes back up the right side and closes at the start.
            moveTo(11.3f, 2.26f)
            lineToRelative(-6.0f, 2.25f)
            curveTo(4.52f, 4.81f, 4.0f, 5.55f, 4.0f, 6.39f)
            verticalLineToRelative(4.7f)
            curveToRelative(0.0f, 4.83f, 3.13f, 9.37f, 7.43f, 10.75f)
            // This short curve rounds the bottom tip between x 11.43 and 12.57.
            curveToRelative(0.37f, 0.12f, 0.77f, 0.12f, 1.14f, 0.0f)
            curveToRelative(4.3f, -1.38f, 7.43f, -5.91f, 7.43f, -10.75f)
            verticalLineToRelative(-4.7f)
            curveToRelative(0.0f, -0.83f, -0.52f, -1.58f, -1.3f, -1.87f)
            lineToRelative(-6.0f, -2.25f)
            curveTo(12.25f, 2.09f, 11.75f, 2.09f, 11.3f, 2.26f)
            close()
        }
    }.build()
    // Non-null here because it was just assigned above.
    return instance!!
}

/*
 * Lazily builds a 24 by 24 dp rounded vector icon, exposed as an extension property on
 * Icons.Rounded, from one black-filled path made of three closed subpaths. The first read runs the
 * ImageVector builder and stores the result in a file-private variable. Every later read returns
 * that same instance, so the path data is assembled only once. The geometry is fixed, autoMirror
 * is off, and no stroke is drawn.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

import androidx.compose.material.icons.Icons

// Built on first access and reused afterwards.
private var cachedImageVector: ImageVector? = null

val Icons.Rounded.AddPhotoAlternate: ImageVector
    get() {
        // The elvis returns the cached vector when one exists; otherwise the run block builds it,
        // also() stores it in cachedImageVector, and the block yields that same object, so the
        // first read and all later reads return one instance.
        val builtImageVector: ImageVector = cachedImageVector ?: run {
            val created: ImageVector = ImageVector.Builder(
                name = "Rounded.AddPhotoAlternate",
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0F,
                viewportHeight = 24.0F,
                autoMirror = false
            ).addPath(
                pathData = PathBuilder()
                    .apply {
                        // The first subpath traces a plus sign starting at (21.02, 5). Its arms
                        // are two units wide (x 17 to 19, y 5 to 7) and reach out to x 14 and 22
                        // and to y about 2 and 10, with each end rounded by curves of about 0.98.
                        moveTo(21.02F, 5.0F)
                        horizontalLineTo(19.0F)
                        verticalLineTo(2.98F)
                        curveToRelative(0.0F, -0.54F, -0.44F, -0.98F, -0.98F, -0.98F)
                        horizontalLineToRelative(-0.03F)
                        curveToRelative(-0.55F, 0.0F, -0.99F, 0.44F, -0.99F, 0.98F)
                        verticalLineTo(5.0F)
                        horizontalLineToRelative(-2.01F)
                        curveToRelative(-0.54F, 0.0F, -0.98F, 0.44F, -0.99F, 0.98F)
                        verticalLineToRelative(0.03F)
                        curveToRelative(0.0F, 0.55F, 0.44F, 0.99F, 0.99F, 0.99F)
                        horizontalLineTo(17.0F)
                        verticalLineToRelative(2.01F)
                        curveToRelative(0.0F, 0.54F, 0.44F, 0.99F, 0.99F, 0.98F)
                        horizontalLineToRelative(0.03F)
                        curveToRelative(0.54F, 0.0F, 0.98F, -0.44F, 0.98F, -0.98F)
                        verticalLineTo(7.0F)
                        horizontalLineToRelative(2.02F)
                        curveToRelative(0.54F, 0.0F, 0.98F, -0.44F, 0.98F, -0.98F)
                        verticalLineToRelative(-0.04F)
                        curveToRelative(0.0F, -0.54F, -0.44F, -0.98F, -0.98F, -0.98F)
                        close()
                        // The second subpath is the filled frame, a square from (3, 5) to (19, 21)
                        // with 2-unit rounded corners, whose top-right corner is cut back around
                        // the plus. From (16, 9.01) it curves round to (13.27, 5), and after the
                        // frame it comes back from (19, 10.72) through (17.98, 11).
                        moveTo(16.0F, 9.01F)
                        verticalLineTo(8.0F)
                        horizontalLineToRelative(-1.01F)
                        curveToRelative(-0.53F, 0.0F, -1.03F, -0.21F, -1.41F, -0.58F)
                        curveToRelative(-0.37F, -0.38F, -0.58F, -0.88F, -0.58F, -1.44F)
                        curveToRelative(0.0F, -0.36F, 0.1F, -0.69F, 0.27F, -0.98F)
                        horizontalLineTo(5.0F)
                        curveToRelative(-1.1F, 0.0F, -2.0F, 0.9F, -2.0F, 2.0F)
                        verticalLineToRelative(12.0F)
                        curveToRelative(0.0F, 1.1F, 0.9F, 2.0F, 2.0F, 2.0F)
                        horizontalLineToRelative(12.0F)
                        curveToRelative(1.1F, 0.0F, 2.0F, -0.9F, 2.0F, -2.0F)
                        verticalLineToRelative(-8.28F)
                        curveToRelative(-0.3F, 0.17F, -0.64F, 0.28F, -1.02F, 0.28F)
                        curveToRelative(-1.09F, -0.01F, -1.98F, -0.9F, -1.98F, -1.99F)
                        close()
                        // The third subpath is a two-peaked outline along y 19 from x 6 to about
                        // 16, with tips near (7.6, 15.6) and (13, 14.5). It winds opposite to the
                        // frame, so under the default non-zero fill rule it stays unfilled and is
                        // cut out of the frame.
                        moveTo(15.96F, 19.0F)
                        horizontalLineTo(6.0F)
                        curveToRelative(-0.41F, 0.0F, -0.65F, -0.47F, -0.4F, -0.8F)
                        lineToRelative(1.98F, -2.63F)
                        curveToRelative(0.21F, -0.28F, 0.62F, -0.26F, 0.82F, 0.02F)
                        lineTo(10.0F, 18.0F)
                        lineToRelative(2.61F, -3.48F)
                        curveToRelative(0.2F, -0.26F, 0.59F, -0.27F, 0.79F, -0.01F)
                        lineToRelative(2.95F, 3.68F)
                        curveToRelative(0.26F, 0.33F, 0.03F, 0.81F, -0.39F, 0.81F)
                        close()
                    }
                    .nodes,
                pathFillType = DefaultFillType,
                name = "",
                fill = SolidColor(Color.Black),
                fillAlpha = 1.0F,
                stroke = null,
                strokeAlpha = 1.0F,
                strokeLineWidth = 1.0F,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Bevel,
                strokeLineMiter = 1.0F
            ).build().also { cachedImageVector = it }
            created
        }
        return builtImageVector
    }

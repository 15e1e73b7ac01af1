/*
 * Builds a 24 by 24 vector icon of a storage card on first read and keeps it in a private
 * file-level variable, so later reads of this Icons.Rounded extension return the same ImageVector.
 * A single filled path draws the card body and then three slots cut out of it.
 */
package unnamed

import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector

public val Icons.Rounded.SdStorage: ImageVector
    get() {
        // The builder runs only while _sdStorage is null.
        if (_sdStorage != null) {
            return _sdStorage!!
        }
        // The viewport equals the 24 dp default size, so path coordinates map one to one onto dp.
        _sdStorage = Builder(name = "Rounded.SdStorage", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // Solid black fill with stroke null, so the stroke settings have no visible effect.
            path(fill = SolidColor(Color.Black), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f,
                    strokeLineWidth = 1.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 1.0f, pathFillType = DefaultFillType) {
                // The outline starts at the top right and runs left 7.17. The diagonal to (4.6,
                // 7.42) then gives the card its cut top-left corner.
                moveTo(18.0f, 2.0f)
                horizontalLineToRelative(-7.17f)
                curveToRelative(-0.53f, 0.0f, -1.04f, 0.21f, -1.42f, 0.59f)
                lineTo(4.6f, 7.42f)
                curveToRelative(-0.37f, 0.37f, -0.6f, 0.88f, -0.6f, 1.4f)
                // The bottom-left, bottom-right and top-right corners are rounded with radius 2,
                // spanning (4, 20) to (20, 4).
                lineTo(4.0f, 20.0f)
                curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                horizontalLineToRelative(12.0f)
                curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                lineTo(20.0f, 4.0f)
                curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                close()
                // First slot: a bar 2 wide from x 10 to 12 and y 4 to 8 with rounded ends. The
                // next two repeat it at x 13 and 16. The slots wind opposite to the outline, so
                // the nonzero default fill leaves them as holes.
                moveTo(11.0f, 8.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                lineTo(10.0f, 5.0f)
                curveToRelative(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
                // Mirrors the previous curve's control point to finish the slot's rounded top at
                // (12, 5).
                reflectiveCurveToRelative(1.0f, 0.45f, 1.0f, 1.0f)
                verticalLineToRelative(2.0f)
                curveToRelative(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
                close()
                moveTo(14.0f, 8.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                lineTo(13.0f, 5.0f)
                curveToRelative(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
                reflectiveCurveToRelative(1.0f, 0.45f, 1.0f, 1.0f)
                verticalLineToRelative(2.0f)
                curveToRelative(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
                close()
                moveTo(17.0f, 8.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                lineTo(16.0f, 5.0f)
                curveToRelative(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
                reflectiveCurveToRelative(1.0f, 0.45f, 1.0f, 1.0f)
                verticalLineToRelative(2.0f)
                curveToRelative(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
                close()
            }
        }
        .build()
        return _sdStorage!!
    }

/**
 * Backing field for the getter; it stays null until the first read.
 */
@Suppress("ObjectPropertyName")
private var _sdStorage: ImageVector? = null

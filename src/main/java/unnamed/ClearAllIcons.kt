/*
 * Defines Icons.Rounded.ClearAll as a 24 by 24 dp vector of three rounded horizontal bars, filled
 * solid black with no stroke. It is built on the first read and kept in a file-level variable, so
 * every later read returns the same ImageVector.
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
import androidx.compose.ui.unit.dp

private var icon: ImageVector? = null

val Icons.Rounded.ClearAll: ImageVector
    get() {
        // The value is copied to a local because a top-level var can't be smart-cast to non-null
        // after the check.
        val cached = icon
        if (cached != null) return cached

        val created = ImageVector.Builder(
            name = "Rounded.ClearAll",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false,
        ).addPath(
            pathData = PathBuilder().apply {
                // Middle bar: from (6,13) right to x 18, then a one-unit round cap up to (18,11),
                // back to x 6, and the same cap on the left; it spans x 5 to 19 and y 11 to 13.
                moveTo(6f, 13f)
                horizontalLineToRelative(12f)
                curveToRelative(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                reflectiveCurveToRelative(-0.45f, -1f, -1f, -1f)
                lineTo(6f, 11f)
                curveToRelative(-0.55f, 0f, -1f, 0.45f, -1f, 1f)
                reflectiveCurveToRelative(0.45f, 1f, 1f, 1f)
                close()
                // Bottom bar: the same shape moved 2 left and 4 down, spanning x 3 to 17 and y 15
                // to 17.
                moveTo(4f, 17f)
                horizontalLineToRelative(12f)
                curveToRelative(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                reflectiveCurveToRelative(-0.45f, -1f, -1f, -1f)
                lineTo(4f, 15f)
                curveToRelative(-0.55f, 0f, -1f, 0.45f, -1f, 1f)
                reflectiveCurveToRelative(0.45f, 1f, 1f, 1f)
                close()
                // Top bar: it starts at its left cap midpoint (7,8) and spans x 7 to 21, y 7 to 9.
                moveTo(7f, 8f)
                curveToRelative(0f, 0.55f, 0.45f, 1f, 1f, 1f)
                horizontalLineToRelative(12f)
                curveToRelative(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                reflectiveCurveToRelative(-0.45f, -1f, -1f, -1f)
                lineTo(8f, 7f)
                curveToRelative(-0.55f, 0f, -1f, 0.45f, -1f, 1f)
                close()
            }.nodes,
            pathFillType = DefaultFillType,
            name = "",
            fill = SolidColor(Color.Black),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 1f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Bevel,
            strokeLineMiter = 1f,
        ).build()
        icon = created
        return created
    }

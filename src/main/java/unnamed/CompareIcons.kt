/*
 * Defines a rounded Compare icon as an extension property on Icons.Rounded, drawn as vector paths
 * on a 24 by 24 viewport. The getter returns the ImageVector cached in _icon when there is one.
 * Otherwise it builds a single black, NonZero-filled path of three subpaths, stores it and returns
 * it, so later reads reuse the same instance.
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

/**
 * Holds the built icon; because it is a public var, setting it back to null makes the next read
 * build a fresh vector.
 */
@JvmField
var _icon: ImageVector? = null

val Icons.Rounded.Compare: ImageVector
    get() {
        _icon?.let { return it }
        // The viewport and default size are both 24, so one path unit is one dp at default size
        // and coordinate 12 is the icon's centre.
        val icon = ImageVector.Builder(
            name = "Rounded.Compare",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false
        ).path(
            fill = SolidColor(Color.Black),
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 1.0f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
            strokeLineMiter = 1.0f,
            pathFillType = PathFillType.NonZero
        ) {
            // First subpath: a left panel with rounded corners from x 3 to 10, joined to a centre
            // bar between x 10 and 12 that runs from y 1 to y 23 with rounded ends.
            moveTo(10f, 3f)
            lineTo(5f, 3f)
            curveToRelative(-1.1f, 0f, -2f, 0.9f, -2f, 2f)
            verticalLineToRelative(14f)
            curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
            horizontalLineToRelative(5f)
            verticalLineToRelative(1f)
            curveToRelative(0f, 0.55f, 0.45f, 1f, 1f, 1f)
            reflectiveCurveToRelative(1f, -0.45f, 1f, -1f)
            lineTo(12f, 2f)
            curveToRelative(0f, -0.55f, -0.45f, -1f, -1f, -1f)
            reflectiveCurveToRelative(-1f, 0.45f, -1f, 1f)
            verticalLineToRelative(1f)
            close()
            // Second subpath: the triangle with corners (10,18), (5,18) and (10,12) inside the
            // left panel.
            moveTo(10f, 18f)
            lineTo(5f, 18f)
            lineToRelative(5f, -6f)
            verticalLineToRelative(6f)
            close()
            // Third subpath: a right-hand shape made of a top strip from x 14 to 19, a rounded
            // outer edge at x 21, and a lower wedge whose slanted edge runs from (19,18) to
            // (14,12).
            moveTo(19f, 3f)
            horizontalLineToRelative(-5f)
            verticalLineToRelative(2f)
            horizontalLineToRelative(4f)
            curveToRelative(0.55f, 0f, 1f, 0.45f, 1f, 1f)
            verticalLineToRelative(12f)
            lineToRelative(-5f, -6f)
            verticalLineToRelative(9f)
            horizontalLineToRelative(5f)
            curveToRelative(1.1f, 0f, 2f, -0.9f, 2f, -2f)
            lineTo(21f, 5f)
            curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
            close()
        }.build()
        // The cache is written only after build returns, so if building throws, _icon stays null
        // and the next read tries again.
        _icon = icon
        return icon
    }

/*
 * Defines Icons.Rounded.Preview, a 24 by 24 dp vector icon that is built on first read and kept in
 * _preview, so later reads return the same ImageVector.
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

public val Icons.Rounded.Preview : ImageVector get() {
    if (_preview != null) {
        return _preview!!
    }
    // The viewport is 24 by 24 units on a 24 dp square. Stroke is null, so only the solid black
    // fill draws, and the cap, join and miter settings have no visible effect.
    _preview = ImageVector.Builder("Rounded.Preview", 24.dp, 24.dp, 24.0f, 24.0f, autoMirror = false).addPath(pathData = PathBuilder().also {
        // The outer rounded square runs from (3,3) to (21,21) with corners of radius about 2. It
        // is traced left along the top, then down the left side.
        it.moveTo(x = 19f, y = 3f)
        it.horizontalLineTo(x = 5f)
        it.curveTo(x1 = 3.89f, y1 = 3f, x2 = 3f, y2 = 3.9f, x3 = 3f, y3 = 5f)
        it.verticalLineToRelative(dy = 14f)
        it.curveToRelative(
            dx1 = 0f,
            dy1 = 1.1f,
            dx2 = 0.89f,
            dy2 = 2f,
            dx3 = 2f,
            dy3 = 2f
        )
        it.horizontalLineToRelative(dx = 14f)
        it.curveToRelative(
            dx1 = 1.1f,
            dy1 = 0f,
            dx2 = 2f,
            dy2 = -0.9f,
            dx3 = 2f,
            dy3 = -2f
        )
        it.verticalLineTo(y = 5f)
        it.curveTo(x1 = 21f, y1 = 3.9f, x2 = 20.11f, y2 = 3f, x3 = 19f, y3 = 3f)
        it.close()
        // The inner rectangle from (5,7) to (19,19) is traced in the opposite direction to the
        // outer square. Under the default nonzero fill it cuts a hole, leaving a 2-unit frame with
        // a 4-unit band along the top.
        it.moveTo(x = 19f, y = 19f)
        it.horizontalLineTo(x = 5f)
        it.verticalLineTo(y = 7f)
        it.horizontalLineToRelative(dx = 14f)
        it.verticalLineTo(y = 19f)
        it.close()
        // This is a dot of radius 1.5 centred on (12,13). It winds like the 2.5-radius circle
        // below, so inside that hole its winding stays nonzero and it fills as a solid pupil.
        it.moveTo(x = 13.5f, y = 13f)
        it.curveToRelative(
            dx1 = 0f,
            dy1 = 0.83f,
            dx2 = -0.67f,
            dy2 = 1.5f,
            dx3 = -1.5f,
            dy3 = 1.5f
        )
        it.reflectiveCurveToRelative(dx1 = -1.5f, dy1 = -0.67f, dx2 = -1.5f, dy2 = -1.5f)
        it.curveToRelative(dx1 = 0f, dy1 = -0.83f, dx2 = 0.67f, dy2 = -1.5f, dx3 = 1.5f, dy3 = -1.5f)
        it.reflectiveCurveTo(x1 = 13.5f, y1 = 12.17f, x2 = 13.5f, y2 = 13f)
        it.close()
        // The eye-shaped outline runs from (6,13) to (18,13) and from y 9 to 17. It winds like the
        // outer square, so it fills inside the framed hole.
        it.moveTo(x = 12f, y = 9f)
        it.curveToRelative(
            dx1 = -2.73f,
            dy1 = 0f,
            dx2 = -5.06f,
            dy2 = 1.66f,
            dx3 = -6f,
            dy3 = 4f
        )
        it.curveToRelative(dx1 = 0.94f, dy1 = 2.34f, dx2 = 3.27f, dy2 = 4f, dx3 = 6f, dy3 = 4f)
        it.reflectiveCurveToRelative(dx1 = 5.06f, dy1 = -1.66f, dx2 = 6f, dy2 = -4f)
        it.curveTo(x1 = 17.06f, y1 = 10.66f, x2 = 14.73f, y2 = 9f, x3 = 12f, y3 = 9f)
        it.close()
        // This circle of radius 2.5 centred on (12,13) winds against the eye outline, which
        // cancels the fill and leaves a ring-shaped hole around the dot.
        it.moveTo(x = 12f, y = 15.5f)
        it.curveToRelative(dx1 = -1.38f, dy1 = 0f, dx2 = -2.5f, dy2 = -1.12f, dx3 = -2.5f, dy3 = -2.5f)
        it.curveToRelative(dx1 = 0f, dy1 = -1.38f, dx2 = 1.12f, dy2 = -2.5f, dx3 = 2.5f, dy3 = -2.5f)
        it.curveToRelative(dx1 = 1.38f, dy1 = 0f, dx2 = 2.5f, dy2 = 1.12f, dx3 = 2.5f, dy3 = 2.5f)
        it.curveTo(x1 = 14.5f, y1 = 14.38f, x2 = 13.38f, y2 = 15.5f, x3 = 12f, y3 = 15.5f)
        it.close()
    }.nodes, pathFillType = DefaultFillType, name = "", fill = SolidColor(Color.Black), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f, strokeLineWidth = 1.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Bevel, strokeLineMiter = 1.0f).build()
    return _preview!!
}

/**
 * Holds the built icon. It stays null until the first read of Icons.Rounded.Preview.
 */
private var _preview: ImageVector? = null

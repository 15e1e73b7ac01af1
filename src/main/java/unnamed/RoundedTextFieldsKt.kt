/*
 * Lazily builds a 24-by-24 rounded text-fields icon and caches it in a private top-level variable.
 * The first read of the property builds the path, stores the result in the variable and returns
 * it. Every later read returns the cached ImageVector without building it again.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp

val Icons.Rounded.TextFields: ImageVector
    get() {
        // The cache check is what makes the build run only once. Clearing the variable causes a
        // rebuild on the next read.
        if (_TextFields != null) return _TextFields!!
        // The viewport and the size are both 24, so one path unit maps to one dp.
        val builder = ImageVector.Builder(
            "Rounded.TextFields",
            Dp(24.0f),
            Dp(24.0f),
            24.0f,
            24.0f,
            autoMirror = false,
        )
        val fillType = DefaultFillType
        val fill = SolidColor(Color.Black)
        val strokeCap = StrokeCap.Butt
        val strokeJoin = StrokeJoin.Bevel
        val path = PathBuilder()
        // This traces the large T. Its bar runs from x 2.5 to 15.5 between y 4 and 7, with rounded
        // ends. Its stem runs from x 7.5 to 10.5 down to a rounded bottom at y 19.
        path.moveTo(2.5f, 5.5f)
        path.curveTo(2.5f, 6.33f, 3.17f, 7.0f, 4.0f, 7.0f)
        path.horizontalLineToRelative(3.5f)
        path.verticalLineToRelative(10.5f)
        path.curveToRelative(0.0f, 0.83f, 0.67f, 1.5f, 1.5f, 1.5f)
        path.reflectiveCurveToRelative(1.5f, -0.67f, 1.5f, -1.5f)
        path.verticalLineTo(7.0f)
        path.horizontalLineTo(14.0f)
        path.curveToRelative(0.83f, 0.0f, 1.5f, -0.67f, 1.5f, -1.5f)
        path.reflectiveCurveTo(14.83f, 4.0f, 14.0f, 4.0f)
        path.horizontalLineTo(4.0f)
        path.curveToRelative(-0.83f, 0.0f, -1.5f, 0.67f, -1.5f, 1.5f)
        path.close()
        // This traces the small T. Its bar runs from x 12.5 to 21.5 between y 9 and 12. Its stem
        // runs from x 15.5 to 18.5 and ends at y 19, level with the large one.
        path.moveTo(20.0f, 9.0f)
        path.horizontalLineToRelative(-6.0f)
        path.curveToRelative(-0.83f, 0.0f, -1.5f, 0.67f, -1.5f, 1.5f)
        path.reflectiveCurveTo(13.17f, 12.0f, 14.0f, 12.0f)
        path.horizontalLineToRelative(1.5f)
        path.verticalLineToRelative(5.5f)
        path.curveToRelative(0.0f, 0.83f, 0.67f, 1.5f, 1.5f, 1.5f)
        path.reflectiveCurveToRelative(1.5f, -0.67f, 1.5f, -1.5f)
        path.verticalLineTo(12.0f)
        path.horizontalLineTo(20.0f)
        path.curveToRelative(0.83f, 0.0f, 1.5f, -0.67f, 1.5f, -1.5f)
        path.reflectiveCurveTo(20.83f, 9.0f, 20.0f, 9.0f)
        path.close()
        // The stroke is null, so only the black fill is drawn and the stroke settings have no
        // effect.
        _TextFields = builder.addPath(
            pathData = path.nodes,
            pathFillType = fillType,
            name = "",
            fill = fill,
            fillAlpha = 1.0f,
            stroke = null,
            strokeAlpha = 1.0f,
            strokeLineWidth = 1.0f,
            strokeLineCap = strokeCap,
            strokeLineJoin = strokeJoin,
            strokeLineMiter = 1.0f,
        ).build()
        return _TextFields!!
    }

/**
 * The cache starts out null, and only the getter above ever assigns it.
 */
private var _TextFields: ImageVector? = null

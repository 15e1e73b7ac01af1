/*
 * Builds the rounded wrap-text icon on first access and keeps it in the file-private _wrapText, so
 * later reads return the same ImageVector. The vector is 24 by 24 dp on a 24 by 24 viewport. It is
 * filled solid black with no stroke and is made of three closed shapes: a top bar, a middle bar
 * that loops down into a left-pointing arrowhead, and a shorter bottom bar.
 */
package unnamed

val Icons.Rounded.WrapText: ImageVector
    get() {
        // Once the vector has been built, it is reused instead of being rebuilt on every access.
        if (_wrapText != null) {
            return _wrapText!!
        }
        // Setting autoMirror to false keeps the icon unflipped in right-to-left layouts.
        _wrapText = ImageVector.Builder(name = "Rounded.WrapText", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp,
                viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false).apply {
            // Only the fill is drawn: stroke is null, so the stroke width, cap, join and miter
            // values have no visible effect.
            path(fill = SolidColor(Color.Black), fillAlpha = 1.0f, stroke = null, strokeAlpha = 1.0f,
                    strokeLineWidth = 1.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                    strokeLineMiter = 1.0f, pathFillType = DefaultFillType, name = "") {
                // The top bar is a rounded bar from x 4 to 20, between y 5 and 7.
                moveTo(5.0f, 7.0f)
                horizontalLineToRelative(14.0f)
                curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
                lineTo(5.0f, 5.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                reflectiveCurveToRelative(0.45f, 1.0f, 1.0f, 1.0f)
                close()
                // The middle bar runs from x 4 to about 17 between y 11 and 13, then curves down
                // and back into an arrowhead pointing left between y 17 and 19.
                moveTo(16.83f, 11.0f)
                lineTo(5.0f, 11.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                reflectiveCurveToRelative(0.45f, 1.0f, 1.0f, 1.0f)
                horizontalLineToRelative(12.13f)
                curveToRelative(1.0f, 0.0f, 1.93f, 0.67f, 2.09f, 1.66f)
                curveToRelative(0.21f, 1.25f, -0.76f, 2.34f, -1.97f, 2.34f)
                lineTo(15.0f, 17.0f)
                verticalLineToRelative(-0.79f)
                curveToRelative(0.0f, -0.45f, -0.54f, -0.67f, -0.85f, -0.35f)
                lineToRelative(-1.79f, 1.79f)
                curveToRelative(-0.2f, 0.2f, -0.2f, 0.51f, 0.0f, 0.71f)
                lineToRelative(1.79f, 1.79f)
                curveToRelative(0.32f, 0.32f, 0.85f, 0.09f, 0.85f, -0.35f)
                lineTo(15.0f, 19.0f)
                horizontalLineToRelative(2.0f)
                curveToRelative(2.34f, 0.0f, 4.21f, -2.01f, 3.98f, -4.39f)
                curveToRelative(-0.2f, -2.08f, -2.06f, -3.61f, -4.15f, -3.61f)
                close()
                // The bottom bar is a shorter rounded bar from x 4 to 10, between y 17 and 19,
                // level with the arrowhead.
                moveTo(9.0f, 17.0f)
                lineTo(5.0f, 17.0f)
                curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
                reflectiveCurveToRelative(0.45f, 1.0f, 1.0f, 1.0f)
                horizontalLineToRelative(4.0f)
                curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
                reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
                close()
            }
        }
        .build()
        // The non-null assertion holds because the statement above has just assigned the built
        // vector.
        return _wrapText!!
    }

/**
 * Backing cache for the WrapText getter; it is null until the first read.
 */
@Suppress("ObjectPropertyName")
private var _wrapText: ImageVector? = null

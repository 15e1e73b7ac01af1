/*
 * Defines the rounded tune icon as a 24 by 24 dp vector, built on first access and cached in a
 * file-level variable. The getter traces six closed subpaths with PathBuilder. They form three
 * horizontal rows centered at y 6, 12 and 18, each made of a bar broken by a taller rounded knob.
 * All six are added as one black-filled path before the ImageVector is built.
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

// Built once, then reused.
private var tuneIcon: ImageVector? = null

val Icons.Rounded.Tune: ImageVector get() {
    // Later reads return the cached vector without rebuilding it.
    if (tuneIcon != null) return tuneIcon!!
    // The viewport equals the 24 dp default size, so path coordinates map to dp one to one.
    val builder = ImageVector.Builder(name = "Rounded.Tune", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false)
    val fillType = DefaultFillType
    val fill = SolidColor(Color.Black)
    val strokeCap = StrokeCap.Butt
    val strokeJoin = StrokeJoin.Bevel
    val path = PathBuilder()
    // Bottom-row left bar, x 3 to 9 across y 17 to 19; the curves round its left end with radius
    // 1.
    path.moveTo(3.0f, 18.0f)
    path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.horizontalLineToRelative(5.0f)
    path.verticalLineToRelative(-2.0f)
    path.lineTo(4.0f, 17.0f)
    path.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
    path.close()
    // Top-row left bar, x 3 to 13 across y 5 to 7.
    path.moveTo(3.0f, 6.0f)
    path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.horizontalLineToRelative(9.0f)
    path.lineTo(13.0f, 5.0f)
    path.lineTo(4.0f, 5.0f)
    path.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
    path.close()
    // Bottom knob at x 11 to 13 spanning y 15 to 21, with its bar running right to x 21 across y
    // 17 to 19.
    path.moveTo(13.0f, 20.0f)
    path.verticalLineToRelative(-1.0f)
    path.horizontalLineToRelative(7.0f)
    path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
    path.horizontalLineToRelative(-7.0f)
    path.verticalLineToRelative(-1.0f)
    path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.reflectiveCurveToRelative(-1.0f, 0.45f, -1.0f, 1.0f)
    path.verticalLineToRelative(4.0f)
    path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.reflectiveCurveToRelative(1.0f, -0.45f, 1.0f, -1.0f)
    path.close()
    // Middle knob at x 7 to 9 spanning y 9 to 15, with its bar running left to x 3 across y 11 to
    // 13.
    path.moveTo(7.0f, 10.0f)
    path.verticalLineToRelative(1.0f)
    path.lineTo(4.0f, 11.0f)
    path.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
    path.reflectiveCurveToRelative(0.45f, 1.0f, 1.0f, 1.0f)
    path.horizontalLineToRelative(3.0f)
    path.verticalLineToRelative(1.0f)
    path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.reflectiveCurveToRelative(1.0f, -0.45f, 1.0f, -1.0f)
    path.verticalLineToRelative(-4.0f)
    path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.reflectiveCurveToRelative(-1.0f, 0.45f, -1.0f, 1.0f)
    path.close()
    // Middle-row right bar, x 11 to 21 across y 11 to 13, rounded on the right.
    path.moveTo(21.0f, 12.0f)
    path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.horizontalLineToRelative(-9.0f)
    path.verticalLineToRelative(2.0f)
    path.horizontalLineToRelative(9.0f)
    path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.close()
    // Top knob at x 15 to 17 spanning y 3 to 9, with its bar running right to x 21 across y 5 to
    // 7.
    path.moveTo(16.0f, 9.0f)
    path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.lineTo(17.0f, 7.0f)
    path.horizontalLineToRelative(3.0f)
    path.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.reflectiveCurveToRelative(-0.45f, -1.0f, -1.0f, -1.0f)
    path.horizontalLineToRelative(-3.0f)
    path.lineTo(17.0f, 4.0f)
    path.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.reflectiveCurveToRelative(-1.0f, 0.45f, -1.0f, 1.0f)
    path.verticalLineToRelative(4.0f)
    path.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.close()
    // After the nodes come the fill type, an empty name, the black fill at alpha 1, a null stroke
    // brush, stroke alpha 1, line width 1, cap, join and miter 1.
    tuneIcon = builder.addPath( path.nodes, fillType, "", fill, 1.0f, null, 1.0f, 1.0f,
        strokeCap, strokeJoin, 1.0f).build()

    return tuneIcon!!
}

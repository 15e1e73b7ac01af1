/*
 * Builds the vector for Icons.Rounded.getFingerprint on the first read and stores it in
 * cachedFingerprint, so later reads return that same instance. Five closed subpaths are filled
 * black in a 24 by 24 viewport. Each one is a band about one unit thick: one edge runs out, a
 * small rounded cap turns, and a parallel edge runs back to the start.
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

@JvmField
var cachedFingerprint: ImageVector? = null

public val Icons.Rounded.getFingerprint: ImageVector
    get() {
        val cached = cachedFingerprint
        if (cached != null) {
            return cached
        }
        val builder = ImageVector.Builder(name = "Rounded.Fingerprint", defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f, autoMirror = false)
        val pathFillType = DefaultFillType
        val fill = SolidColor(Color.Black)
        val strokeLineCap = StrokeCap.Butt
        val strokeLineJoin = StrokeJoin.Bevel
        val path = PathBuilder()
        // First band, traced from (17.81,4.47): one edge passes (12.01,3) and reaches (6.44,4.41),
        // a cap turns to (5.96,3.53), and the other edge runs through (12.01,2) to (18.25,4.19).
        // The last relative curve lands exactly on the start, so close adds no visible segment.
        path.moveTo(17.81f, 4.47f)
        path.curveToRelative(-0.08f, 0.0f, -0.16f, -0.02f, -0.23f, -0.06f)
        path.curveTo(15.66f, 3.42f, 14.0f, 3.0f, 12.01f, 3.0f)
        path.curveToRelative(-1.98f, 0.0f, -3.86f, 0.47f, -5.57f, 1.41f)
        path.curveToRelative(-0.24f, 0.13f, -0.54f, 0.04f, -0.68f, -0.2f)
        path.curveToRelative(-0.13f, -0.24f, -0.04f, -0.55f, 0.2f, -0.68f)
        path.curveTo(7.82f, 2.52f, 9.86f, 2.0f, 12.01f, 2.0f)
        path.curveToRelative(2.13f, 0.0f, 3.99f, 0.47f, 6.03f, 1.52f)
        path.curveToRelative(0.25f, 0.13f, 0.34f, 0.43f, 0.21f, 0.67f)
        path.curveToRelative(-0.09f, 0.18f, -0.26f, 0.28f, -0.44f, 0.28f)
        path.close()
        // Second band: one edge runs from (3.09,8.93) through (6.84,5.66) and (17.15,5.65) to
        // (20.9,8.9). The other edge returns from (20.08,9.48) through (16.69,6.54) and
        // (7.29,6.55) to (3.89,9.51), roughly one unit lower.
        path.moveTo(3.5f, 9.72f)
        path.curveToRelative(-0.1f, 0.0f, -0.2f, -0.03f, -0.29f, -0.09f)
        path.curveToRelative(-0.23f, -0.16f, -0.28f, -0.47f, -0.12f, -0.7f)
        path.curveToRelative(0.99f, -1.4f, 2.25f, -2.5f, 3.75f, -3.27f)
        path.curveTo(9.98f, 4.04f, 14.0f, 4.03f, 17.15f, 5.65f)
        path.curveToRelative(1.5f, 0.77f, 2.76f, 1.86f, 3.75f, 3.25f)
        path.curveToRelative(0.16f, 0.22f, 0.11f, 0.54f, -0.12f, 0.7f)
        path.curveToRelative(-0.23f, 0.16f, -0.54f, 0.11f, -0.7f, -0.12f)
        path.curveToRelative(-0.9f, -1.26f, -2.04f, -2.25f, -3.39f, -2.94f)
        path.curveToRelative(-2.87f, -1.47f, -6.54f, -1.47f, -9.4f, 0.01f)
        path.curveToRelative(-1.36f, 0.7f, -2.5f, 1.7f, -3.4f, 2.96f)
        path.curveToRelative(-0.08f, 0.14f, -0.23f, 0.21f, -0.39f, 0.21f)
        path.close()
        // Third band is an arch centred on x 12, with tops at y 9.27 and 10.27. Each reflective
        // curve mirrors the previous control point, so the two halves match, with half widths 5.66
        // on one edge and 4.66 on the other.
        path.moveTo(9.75f, 21.79f)
        path.curveToRelative(-0.13f, 0.0f, -0.26f, -0.05f, -0.35f, -0.15f)
        path.curveToRelative(-0.87f, -0.87f, -1.34f, -1.43f, -2.01f, -2.64f)
        path.curveToRelative(-0.69f, -1.23f, -1.05f, -2.73f, -1.05f, -4.34f)
        path.curveToRelative(0.0f, -2.97f, 2.54f, -5.39f, 5.66f, -5.39f)
        path.reflectiveCurveToRelative(5.66f, 2.42f, 5.66f, 5.39f)
        path.curveToRelative(0.0f, 0.28f, -0.22f, 0.5f, -0.5f, 0.5f)
        path.reflectiveCurveToRelative(-0.5f, -0.22f, -0.5f, -0.5f)
        path.curveToRelative(0.0f, -2.42f, -2.09f, -4.39f, -4.66f, -4.39f)
        path.reflectiveCurveToRelative(-4.66f, 1.97f, -4.66f, 4.39f)
        path.curveToRelative(0.0f, 1.44f, 0.32f, 2.77f, 0.93f, 3.85f)
        path.curveToRelative(0.64f, 1.15f, 1.08f, 1.64f, 1.85f, 2.42f)
        path.curveToRelative(0.19f, 0.2f, 0.19f, 0.51f, 0.0f, 0.71f)
        path.curveToRelative(-0.11f, 0.1f, -0.24f, 0.15f, -0.37f, 0.15f)
        path.close()
        // Fourth band: one edge sweeps from (16.92,19.94) to (11.44,14.66), a half-unit cap turns
        // at (11.94,14.16), and the other edge returns to (16.92,18.93). At x 16.92 the two edges
        // are therefore about one unit apart, before a cap at (18.54,19.24) closes the band.
        path.moveTo(16.92f, 19.94f)
        path.curveToRelative(-1.19f, 0.0f, -2.24f, -0.3f, -3.1f, -0.89f)
        path.curveToRelative(-1.49f, -1.01f, -2.38f, -2.65f, -2.38f, -4.39f)
        path.curveToRelative(0.0f, -0.28f, 0.22f, -0.5f, 0.5f, -0.5f)
        path.reflectiveCurveToRelative(0.5f, 0.22f, 0.5f, 0.5f)
        path.curveToRelative(0.0f, 1.41f, 0.72f, 2.74f, 1.94f, 3.56f)
        path.curveToRelative(0.71f, 0.48f, 1.54f, 0.71f, 2.54f, 0.71f)
        path.curveToRelative(0.24f, 0.0f, 0.64f, -0.03f, 1.04f, -0.1f)
        path.curveToRelative(0.27f, -0.05f, 0.53f, 0.13f, 0.58f, 0.41f)
        path.curveToRelative(0.05f, 0.27f, -0.13f, 0.53f, -0.41f, 0.58f)
        path.curveToRelative(-0.57f, 0.11f, -1.07f, 0.12f, -1.21f, 0.12f)
        path.close()
        // Fifth band, the longest: from (14.91,22) it descends to (8.89,14.66), crosses small
        // humps through (15.05,14.66), (17.13,16.6) and (19.21,14.66), then arcs over (11.96,7.83)
        // down to (4.76,14.66) and (4.5,18.62). It comes back along a parallel edge about one unit
        // farther out through (11.96,6.82), (20.21,14.65) and (9.89,14.65) to the start.
        path.moveTo(14.91f, 22.0f)
        path.curveToRelative(-0.04f, 0.0f, -0.09f, -0.01f, -0.13f, -0.02f)
        path.curveToRelative(-1.59f, -0.44f, -2.63f, -1.03f, -3.72f, -2.1f)
        path.curveToRelative(-1.4f, -1.39f, -2.17f, -3.24f, -2.17f, -5.22f)
        path.curveToRelative(0.0f, -1.62f, 1.38f, -2.94f, 3.08f, -2.94f)
        path.reflectiveCurveToRelative(3.08f, 1.32f, 3.08f, 2.94f)
        path.curveToRelative(0.0f, 1.07f, 0.93f, 1.94f, 2.08f, 1.94f)
        path.reflectiveCurveToRelative(2.08f, -0.87f, 2.08f, -1.94f)
        path.curveToRelative(0.0f, -3.77f, -3.25f, -6.83f, -7.25f, -6.83f)
        path.curveToRelative(-2.84f, 0.0f, -5.44f, 1.58f, -6.61f, 4.03f)
        path.curveToRelative(-0.39f, 0.81f, -0.59f, 1.76f, -0.59f, 2.8f)
        path.curveToRelative(0.0f, 0.78f, 0.07f, 2.01f, 0.67f, 3.61f)
        path.curveToRelative(0.1f, 0.26f, -0.03f, 0.55f, -0.29f, 0.64f)
        path.curveToRelative(-0.26f, 0.1f, -0.55f, -0.04f, -0.64f, -0.29f)
        path.curveToRelative(-0.49f, -1.31f, -0.73f, -2.61f, -0.73f, -3.96f)
        path.curveToRelative(0.0f, -1.2f, 0.23f, -2.29f, 0.68f, -3.24f)
        path.curveToRelative(1.33f, -2.79f, 4.28f, -4.6f, 7.51f, -4.6f)
        path.curveToRelative(4.55f, 0.0f, 8.25f, 3.51f, 8.25f, 7.83f)
        path.curveToRelative(0.0f, 1.62f, -1.38f, 2.94f, -3.08f, 2.94f)
        path.reflectiveCurveToRelative(-3.08f, -1.32f, -3.08f, -2.94f)
        path.curveToRelative(0.0f, -1.07f, -0.93f, -1.94f, -2.08f, -1.94f)
        path.reflectiveCurveToRelative(-2.08f, 0.87f, -2.08f, 1.94f)
        path.curveToRelative(0.0f, 1.71f, 0.66f, 3.31f, 1.87f, 4.51f)
        path.curveToRelative(0.95f, 0.94f, 1.86f, 1.46f, 3.27f, 1.85f)
        path.curveToRelative(0.27f, 0.07f, 0.42f, 0.35f, 0.35f, 0.61f)
        path.curveToRelative(-0.05f, 0.23f, -0.26f, 0.38f, -0.47f, 0.38f)
        path.close()
        // No stroke brush is passed, so cap, join and stroke width do not change the drawing.
        val icon = builder.addPath( path.nodes, pathFillType, "", fill, 1.0f, null, 1.0f, 1.0f,
            strokeLineCap, strokeLineJoin, 1.0f).build()
        cachedFingerprint = icon
        return icon
    }

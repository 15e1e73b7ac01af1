/*
 * Turns cubic curves from the graphics shapes library into a Compose Path. It can trace the
 * outline twice, close it, and rotate it so the first anchor sits at startAngle around a pivot.
 * Morph and RoundedPolygon helpers pass their cubics into addCubicsToPath, and applyMatrix maps
 * polygon points through a float-array matrix.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.graphics.shapes.Cubic
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.TransformResult
import kotlin.math.PI
import kotlin.math.atan2

fun Path.addCubicsToPath(
    startAngle: Int,
    repeatPath: Boolean,
    closePath: Boolean,
    cubics: List<Cubic>,
    rotationPivotX: Float,
    rotationPivotY: Float
) {
    // Clears the path first, so a reused path holds only this outline.
    reset()

    var rotationPivot: Cubic? = null
    cubics.forEachIndexed { i, it ->
        if (i == 0) {
            moveTo(it.anchor0X, it.anchor0Y)
            // A pivot is recorded only for a nonzero startAngle and a non-empty list, so rotation
            // is skipped otherwise.
            if (startAngle != 0) {
                rotationPivot = it
            }
        }

        cubicTo(it.control0X, it.control0Y, it.control1X, it.control1Y, it.anchor1X, it.anchor1Y)
    }

    if (repeatPath) {
        // The second pass draws a straight line back to the first anchor, then draws every cubic
        // again.
        cubics.forEachIndexed { i, it ->
            if (i == 0) lineTo(it.anchor0X, it.anchor0Y)
            cubicTo(it.control0X, it.control0Y, it.control1X, it.control1Y, it.anchor1X, it.anchor1Y)
        }
    }

    if (closePath) close()

    if (startAngle != 0 && rotationPivot != null) {
        // This is the current angle of the first anchor around the pivot. Rotating by startAngle
        // minus it moves that anchor to startAngle; for example, an anchor at 0 degrees with
        // startAngle 270 is rotated by 270 degrees.
        val angle = toDegrees(
            atan2(
                y = cubics[0].anchor0Y - rotationPivotY,
                x = cubics[0].anchor0X - rotationPivotX
            )
        )

        val m = Matrix()
        m.rotateZ(-angle + startAngle)
        transform(m)
    }
}

/**
 * For example, PI / 2 radians gives 90 degrees.
 */
fun toDegrees(radians: Float): Float = (radians * 180.0 / PI).toFloat()

fun Morph.createProgressPath(
    progress: Float,
    path: Path = Path(),
    startAngle: Int = 270,
    repeatPath: Boolean = false,
    closePath: Boolean = true,
    rotationPivotX: Float = 0f,
    rotationPivotY: Float = 0f
): Path {
    return path.apply {
        addCubicsToPath(
            startAngle = startAngle,
            repeatPath = repeatPath,
            closePath = closePath,
            cubics = asCubics(progress),
            rotationPivotX = rotationPivotX,
            rotationPivotY = rotationPivotY
        )
    }
}

fun RoundedPolygon.createPath(
    path: Path = Path(),
    startAngle: Int = 270,
    repeatPath: Boolean = false,
    closePath: Boolean = true
): Path {
    return path.apply {
        // The rotation turns around the polygon's own center.
        addCubicsToPath(
            startAngle = startAngle,
            repeatPath = repeatPath,
            closePath = closePath,
            cubics = cubics,
            rotationPivotX = centerX,
            rotationPivotY = centerY
        )
    }
}

fun RoundedPolygon.applyMatrix(matrix: FloatArray): RoundedPolygon {
    // Builds a Matrix from the array for each point and maps the point into a new polygon.
    return transformed { x, y ->
        val mapped = Matrix(matrix).map(Offset(x, y))
        TransformResult(mapped.x, mapped.y)
    }
}

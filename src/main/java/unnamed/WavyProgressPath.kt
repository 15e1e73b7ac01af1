package unnamed

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.graphics.shapes.CornerRounding
import androidx.graphics.shapes.Morph
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.circle
import androidx.graphics.shapes.star

/**
 * Cached flat (circle) and wavy (star) shapes, and optionally a morph between them.
 *
 * The number of waves follows the container size and the wavelength, so the shapes are only
 * rebuilt when that count changes.
 */
class WavyProgressPath {
    /**
     * Null and -1 never match an accepted call, because wavelength must be positive, so the first
     * update always builds the shapes.
     */
    private var lastSize: Size? = null
    private var lastWavelength: Float = -1f
    private var flatPath: RoundedPolygon? = null
    private var wavyPath: RoundedPolygon? = null
    private var morph: Morph? = null

    // Vertex count of the current shapes, held as state so that readers see updates
    val maxCount = mutableIntStateOf(-1)

    /**
     * Writes the shape into the provided [path].
     *
     * If a morph is active, the path is generated from the morph at [amplitude]; otherwise the
     * wavy path is used when [amplitude] is 1 and the flat path in all other cases.
     *
     * @param amplitude A value between 0 and 1 to interpolate between flat and full wave.
     * @param path The [Path] instance to reuse for drawing.
     * @param repeatPath Passed on when converting the shape to a path.
     * @return The provided [path] containing the shape.
     */
    fun drawPath(
        amplitude: Float,
        path: Path,
        repeatPath: Boolean,
        rotationPivotX: Float = 0.5f,
        rotationPivotY: Float = 0.5f
    ): Path {
        // Read once so the null check and the call see the same morph.
        val localMorph = this.morph
        return if (localMorph != null) {
            localMorph.toPath(
                progress = amplitude,
                path = path,
                repeatPath = repeatPath,
                rotationPivotX = rotationPivotX,
                rotationPivotY = rotationPivotY,
            )
            return path
        } else if (amplitude == 1f && wavyPath != null) {
            wavyPath!!.toPath(path, repeatPath = repeatPath)
            return path
        } else if (flatPath != null) {
            flatPath!!.toPath(path, repeatPath = repeatPath)
            return path
        } else return path
    }

    /**
     * Writes the flat shape into the provided [path].
     *
     * @param path The [Path] instance to reuse for drawing.
     * @return The provided [path] containing the shape.
     */
    fun applyFlatPath(path: Path): Path {
        return if (flatPath != null) {
            flatPath!!.toPath(path)
            path
        } else path
    }

    /**
     * Updates the cached flat and wavy shapes for the given container [size] and [wavelength].
     *
     * @param size The size of the container.
     * @param wavelength The desired wavelength in pixels for the wavy path; must be positive.
     * @param strokeWidth The width of the stroke, subtracted from the available radius.
     * @param requiresMorph True if a morph between the shapes is needed.
     */
    fun update(size: Size, wavelength: Float, strokeWidth: Float, requiresMorph: Boolean) {
        // Written as a negation so NaN is rejected too, since every comparison with NaN is false.
        if (!(wavelength > 0f)) {
            ErrorReporter.report("Wavelength should be greater than zero")
            return
        }

        // On a hit the shapes already exist. maxCount starts at -1 and a computed count is at
        // least 5, so the first update always builds them before lastSize is set.
        if (size == lastSize && wavelength == lastWavelength) {
            // The morph may not have been needed earlier, so create it once it is required
            if (requiresMorph && morph == null) {
                morph = Morph(flatPath!!, wavyPath!!)
            }
            return
        }

        // One wave per wavelength along the circumference, but at least 5 waves.
        val availableWidth = size.height / 2 - strokeWidth / 2
        // Uses the height as the diameter. Example: height 100, stroke 4 and wavelength 20 give
        // radius 48 and 48 * 2π / 20 ≈ 15.08 cycles, so 15 waves.
        val cycles = availableWidth * 2 * Math.PI / wavelength
        val maxCount = maxOf(5, Math.round(cycles).toInt())

        // A size change that keeps the same count reuses the shapes, because normalized() fits
        // them to a unit square whatever the size.
        if (maxCount != this.maxCount.intValue) {
            flatPath = with(RoundedPolygon.Companion) {
                circle(numVertices = maxCount)
                    .normalized()
            }
            wavyPath = with(RoundedPolygon.Companion) {
                // The outer and inner radii each get maxCount vertices, so the wave count equals
                // the circle's vertex count.
                star(
                    numVerticesPerRadius = maxCount,
                    innerRadius = 0.75f,
                    rounding = CornerRounding(0.35f, 0.4f),
                    innerRounding = CornerRounding(0.5f),
                )
                    .normalized()
            }
            morph = null
        }
        if (requiresMorph && morph == null) {
            morph = Morph(flatPath!!, wavyPath!!)
        }

        lastSize = size
        lastWavelength = wavelength
        // Set only after the shapes are rebuilt, so readers reacting to the new count find
        // matching shapes.
        this.maxCount.intValue = maxCount
    }

}

package unnamed

import android.graphics.ColorFilter

/**
 * A [ColorFilter2] that transforms colors through a color matrix.
 */
class ColorMatrixColorFilter(
    private var colorMatrix: ColorMatrixValues?,
    colorFilter: ColorFilter,
) : ColorFilter2(colorFilter) {

    /**
     * Builds the platform filter from the same matrix, so the matrix is already known.
     */
    constructor(colorMatrix: ColorMatrixValues) : this(colorMatrix, createColorMatrixColorFilter(colorMatrix))

    /**
     * Returns the color matrix, reading it back from the platform filter when it is not known yet.
     */
    fun getColorMatrix(): ColorMatrixValues {
        var matrix = colorMatrix
        if (matrix == null) {
            // Read back from the platform filter once, then cached in colorMatrix.
            matrix = colorMatrixOf(nativeColorFilter)
            colorMatrix = matrix
        }
        return matrix
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ColorMatrixColorFilter){ return false }

        // Compares matrix values element by element, so separately built filters with equal
        // matrices are equal.
        if (!(getColorMatrix().values.contentEquals(other.getColorMatrix().values))) return false

        return true
    }

    override fun hashCode(): Int {
        return getColorMatrix().values.contentHashCode()
    }

    override fun toString(): String {
        return "ColorMatrixColorFilter(" +
        "colorMatrix=${colorMatrix}" +
        ")"
    }
}

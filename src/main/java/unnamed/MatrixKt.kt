package unnamed

import android.graphics.Matrix

/**
 * Sets this matrix from the 4x4 column-major values in `matrix`, dropping the z row and column.
 * The `matrix` array is overwritten while the values are set and restored before returning.
 *
 * @param matrix float[] of 4x4 matrix values
 */
public fun Matrix.setValuesTransposed(matrix: FloatArray) {
    // All values are read first because the writes below overwrite these same slots.
    val v00 = matrix[0]
    val v01 = matrix[1]
    val v02 = matrix[2]
    val v10 = matrix[3]
    val v11 = matrix[4]
    val v12 = matrix[5]
    val v20 = matrix[6]
    val v21 = matrix[7]
    val v22 = matrix[8]
    // Index 14 and the third row and column are not read, so the z components are dropped.
    val v03 = matrix[12]
    val v13 = matrix[13]
    val v23 = matrix[15]
    // Packs a row-major 3x3 into the first nine slots for setValues.
    matrix[0] = v00
    matrix[1] = v11
    matrix[2] = v03
    matrix[3] = v01
    matrix[4] = v12
    matrix[5] = v13
    matrix[6] = v10
    matrix[7] = v21
    matrix[8] = v23
    setValues(matrix)
    // Only slots 0 to 8 were overwritten, so restoring them returns the caller's array to its
    // original contents.
    matrix[0] = v00
    matrix[1] = v01
    matrix[2] = v02
    matrix[3] = v10
    matrix[4] = v11
    matrix[5] = v12
    matrix[6] = v20
    matrix[7] = v21
    matrix[8] = v22
}

/**
 * Writes the values of [matrix] into this array as a 4x4 column-major matrix.
 */
internal fun FloatArray.toMatrix4x4(matrix: Matrix) {
    // getValues writes only the first nine slots, so the array needs 16 entries for the writes
    // that follow.
    matrix.getValues(this)
    val v00 = this[0]
    val v01 = this[1]
    val v02 = this[2]
    val v10 = this[3]
    val v11 = this[4]
    val v12 = this[5]
    val v20 = this[6]
    val v21 = this[7]
    val v22 = this[8]
    // The z row and column are filled as identity, with a 1 at index 10 and 0 elsewhere.
    this[0] = v00
    this[1] = v10
    this[2] = 0f
    this[3] = v20
    this[4] = v01
    this[5] = v11
    this[6] = 0f
    this[7] = v21
    this[8] = 0f
    this[9] = 0f
    this[10] = 1f
    this[11] = 0f
    this[12] = v02
    this[13] = v12
    this[14] = 0f
    this[15] = v22
}

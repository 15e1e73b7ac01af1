/*
 * Computes the per-axis ratio of a destination Size to a source Size and returns the larger or the
 * smaller of the width and height ratios.
 */
package unnamed

import androidx.compose.ui.geometry.Size

inline fun Size.maxScaleFactor(other: Size): Float =
    computeMaxScale(packedValue, other.packedValue)

inline fun Size.minScaleFactor(other: Size): Float =
    computeMinScale(packedValue, other.packedValue)

// Sizes are packed as width in the high 32 bits and height in the low 32 bits
fun computeMaxScale(srcSize: Long, dstSize: Long): Float {
    // For example, source 100x50 and destination 200x200 give ratios 2 and 4, so the max is 4 and
    // the min is 2. A zero source dimension yields infinity or NaN.
    return maxOf(
        Float.fromBits((dstSize shr 32).toInt()) / Float.fromBits((srcSize shr 32).toInt()),
        Float.fromBits((dstSize and 0xffffffffL).toInt()) / Float.fromBits((srcSize and 0xffffffffL).toInt())
    )
}

fun computeMinScale(srcSize: Long, dstSize: Long): Float {
    return minOf(
        Float.fromBits((dstSize shr 32).toInt()) / Float.fromBits((srcSize shr 32).toInt()),
        Float.fromBits((dstSize and 0xffffffffL).toInt()) / Float.fromBits((srcSize and 0xffffffffL).toInt())
    )
}

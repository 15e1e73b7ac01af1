/*
 * Packs two floats into the 64-bit value of an Offset, with x's raw bits in the high half and y's
 * in the low half. lerpPacked unpacks two such values, applies MathUtils.lerpFloat to each half,
 * and packs the results again.
 */
package unnamed

import androidx.compose.ui.geometry.Offset

fun packFloats(x: Float, y: Float): Offset {
    val leftBits = x.toRawBits().toLong()
    val rightBits = y.toRawBits().toLong()
    // The mask stops a negative y, whose sign-extended bits would otherwise fill the high half,
    // from overwriting x.
    return Offset((leftBits shl 32) or (0xFFFFFFFFL and rightBits))
}

fun lerpPacked(start: Long, stop: Long, fraction: Float): Offset {
    val x1 = MathUtils.lerpFloat(
        Float.fromBits((start shr 32).toInt()),
        Float.fromBits((stop shr 32).toInt()),
        fraction,
    )
    val y1 = MathUtils.lerpFloat(
        Float.fromBits(start.toInt()),
        Float.fromBits(stop.toInt()),
        fraction,
    )
    val leftBits = x1.toRawBits().toLong()
    val rightBits = y1.toRawBits().toLong()
    return Offset((leftBits shl 32) or (0xFFFFFFFFL and rightBits))
}

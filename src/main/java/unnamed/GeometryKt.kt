package unnamed

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

import kotlin.math.abs
import kotlin.math.ceil

/** Returns a [IntSize] equal to the larger value per axis between this and [min]. */
fun IntSize.coerceAtLeast(min: IntSize) =
    IntSize(
        ((packedValue shr 32).toInt().coerceAtLeast((min.packedValue shr 32).toInt()).toLong() shl 32) or
            ((packedValue and 0xffffffffL).toInt().coerceAtLeast((min.packedValue and 0xffffffffL).toInt()).toLong() and
                0xffffffffL),
    )

/** Returns a [IntSize] confined between [min] and [max]. */
internal fun IntSize.coerceIn(
    min: IntSize,
    max: IntSize,
) = IntSize(
    (
        (packedValue shr 32).toInt()
            .coerceIn((min.packedValue shr 32).toInt(), (max.packedValue shr 32).toInt())
            .toLong() shl 32
    ) or
        (
            (packedValue and 0xffffffffL).toInt()
                .coerceIn((min.packedValue and 0xffffffffL).toInt(), (max.packedValue and 0xffffffffL).toInt())
                .toLong() and 0xffffffffL
        ),
)

/** Returns true if [offset] is not null and, converted to an [IntOffset], lies within this rectangle. */
internal fun IntRect.containsOffset(offset: ImageFilterState?) =
    if (offset == null) {
        // A null offset is never contained.
        false
    } else {
        // Both components are truncated toward zero before the test, so (-0.5, 3.9) is tested as
        // (0, 3). NaN becomes 0, and out-of-range values clamp to the Int range.
        this.contains(offset.toIntOffset())
    }

/** Converts this ImageFilterState to an [IntOffset] by truncating each component. */
internal fun ImageFilterState.toIntOffset() =
    IntOffset(
        (Float.fromBits((packedValue shr 32).toInt()).toInt().toLong() shl 32) or
            (Float.fromBits((packedValue and 0xffffffffL).toInt()).toInt().toLong() and 0xffffffffL),
    )

/** Converts this ImageFilterState to an [IntSize] by truncating each component. */
fun ImageFilterState.toIntSize() =
    IntSize(
        (Float.fromBits((packedValue shr 32).toInt()).toInt().toLong() shl 32) or
            (Float.fromBits((packedValue and 0xffffffffL).toInt()).toInt().toLong() and 0xffffffffL),
    )

/** Converts this Rect to an IntRect by truncating each component. */
internal fun Rect2.toIntRect() =
    IntRect(
        left.toInt(),
        top.toInt(),
        right.toInt(),
        bottom.toInt(),
    )

/** The biggest of the 2 values on both axes */
internal fun ImageFilterState.maxScale() =
    maxOf(Float.fromBits((packedValue shr 32).toInt()), Float.fromBits((packedValue and 0xffffffffL).toInt()))

/** The smallest of the 2 absolute values of sizes on both axes */
internal fun IntSize.minDimension() =
    minOf(abs((packedValue shr 32).toInt()), abs((packedValue and 0xffffffffL).toInt()))

/**
 * True when both components of the given [IntSize] are positive.
 */
internal fun IntSize.hasPositiveArea(): Boolean =
    (packedValue shr 32).toInt() > 0 && (packedValue and 0xffffffffL).toInt() > 0

/**
 * Returns true if this [Rect2] overlaps the area between the origin and [other].
 */
internal fun Rect2.containsSize(other: IntSize): Boolean =
    !(
        right <= 0f ||
            (other.packedValue shr 32).toInt() <= left ||
            bottom <= 0f ||
            (other.packedValue and 0xffffffffL).toInt() <= top
    )

/**
 * Returns rectangle scaled by given [scale] and offset by the given [offset].
 * @param [scale] per-axis scale factors
 * @param [offset] translation added after scaling
 */
internal fun IntRect.scaleAndOffset(
    scale: ImageFilterState,
    offset: ImageFilterState,
): Rect2 =
    Rect2(
        left * Float.fromBits((scale.packedValue shr 32).toInt()) + Float.fromBits((offset.packedValue shr 32).toInt()),
        top * Float.fromBits((scale.packedValue and 0xffffffffL).toInt()) +
            Float.fromBits((offset.packedValue and 0xffffffffL).toInt()),
        right * Float.fromBits((scale.packedValue shr 32).toInt()) + Float.fromBits((offset.packedValue shr 32).toInt()),
        bottom * Float.fromBits((scale.packedValue and 0xffffffffL).toInt()) +
            Float.fromBits((offset.packedValue and 0xffffffffL).toInt()),
    )

/**
 * Ceil the given float value to convert it to the nearest [Int] that is greater or equal.
 */
internal fun Float.ceilToInt(): Int = ceil(this).toInt()

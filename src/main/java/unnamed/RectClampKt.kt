package unnamed

/**
 * Clamps the point to the given rectangle.
 * @param rect the rectangle to clamp the point to.
 * @receiver the point to clamp to the bounds of the rectangle.
 */
internal fun ImageFilterState.coerceInRect(rect: Rect2) = clampToRect(this, rect)

/**
 * Each axis is clamped separately. Example: (5, -2) in (0, 0, 4, 4) gives (4, 0). NaN fails every
 * comparison and passes through, and when left exceeds right a low x becomes left.
 */
private fun clampToRect(
    vector2: ImageFilterState,
    rect: Rect2,
): ImageFilterState {
    val x = Float.fromBits((vector2.packedValue shr 32).toInt())
    val newX =
        if (x < rect.left) {
            rect.left
        } else if (x > rect.right) {
            rect.right
        } else {
            x
        }
    val y = Float.fromBits((vector2.packedValue and 0xffffffffL).toInt())
    val newY =
        if (y < rect.top) {
            rect.top
        } else if (y > rect.bottom) {
            rect.bottom
        } else {
            y
        }

    return ImageFilterState((newX.toRawBits().toLong() shl 32) or (newY.toRawBits().toLong() and 0xffffffffL))
}

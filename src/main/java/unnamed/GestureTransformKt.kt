package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.util.fastFold
import androidx.compose.ui.util.fastSumBy

/**
 * The average position (centroid) of the [PointerEvent]'s [PointerEvent.changes] that are still pressed,
 * taken from their current or previous positions, or [Offset.Unspecified] if none are.
 */
fun PointerEvent.centroid(useCurrent: Boolean): Offset {
    var pointerCount = 0
    val offsetSum = changes.fastFold(Offset.Zero) { acc, pointerInput ->
        // Only calculates centroid of pressed pointer events, to ignore removed pointers.
        if (pointerInput.pressed && pointerInput.previousPressed) {
            pointerCount++
            val position =
                if (useCurrent) pointerInput.position else pointerInput.previousPosition
            acc + position
        } else acc
    }
    return if (pointerCount == 0) Offset.Unspecified else offsetSum / pointerCount.toFloat()
}

/**
 * The average distance of the pressed pointers from their centroid, or `0f` if there is no centroid.
 */
fun PointerEvent.distanceFromCentroid(useCurrent: Boolean): Float {
    val _centroid = centroid(useCurrent)
    if (_centroid == Offset.Unspecified) return 0f
    var distanceSum = 0f
    var pointerCount = 0
    for (pointerInput in changes) {
        if (pointerInput.pressed && pointerInput.previousPressed) {
            val position =
                if (useCurrent) pointerInput.position else pointerInput.previousPosition
            distanceSum += (position - _centroid).getDistance()
            pointerCount++
        }
    }
    // The centroid is specified, so at least one pointer was counted and the division is by a
    // non-zero count.
    return distanceSum / pointerCount
}

/**
 * The pan (drift) vector of this [PointerEvent] — how far its centroid moved since the
 * previous event — or [Offset.Zero] if there's no centroid data to measure against.
 */
fun PointerEvent.calculatePan(): Offset {
    val _centroid = centroid(true)
    if (_centroid == Offset.Unspecified) return Offset.Zero
    val previousCentroid = centroid(false)

    // Both centroids are over the same pointers, so this difference is pure drift.
    return _centroid - previousCentroid
}

/**
 * The scale factor between this [PointerEvent] and the previous one: the ratio of the
 * average distance of its pointers from their centroid now vs. then. Returns `1f` if
 * either side has no pointer position data to compare.
 */
fun PointerEvent.calculateZoom(): Float {
    val currentDistance = distanceFromCentroid(true)
    val previousDistance = distanceFromCentroid(false)
    // A single pointer sits on its centroid at distance 0. Returning 1f avoids a division by zero.
    if (currentDistance == 0f || previousDistance == 0f) {
        return 1f
    } else {
        return currentDistance / previousDistance
    }
}

/** Angle of this offset in degrees, or `0` for a zero offset. */
fun Offset.angleOfOffset(): Float {
    if (x == 0f && y == 0f) return 0f
    val deltaX = x.toDouble()
    val deltaY = y.toDouble()
    // Only differences of two such angles are used, so the choice of reference axis cancels out.
    val angle = Math.atan2(deltaX, deltaY)
    val degrees =
        (-(angle.toFloat())) * 180f / 3.1415927f
    return degrees
}

/**
 * The rotation delta between this [PointerEvent] and the previous one, in degrees: the
 * average change in each pointer's angle (relative to the centroid) now vs. then, weighted
 * by that pointer's distance from the centroid. Returns `0f` with fewer than two pointers, or if there's
 * no pointer position data to compare.
 */
fun PointerEvent.calculateRotation(): Float {
    val activePointerCount = changes.fastSumBy { if (it.previousPressed && it.pressed) 1 else 0 }
    // With fewer than two pointers each offset from the centroid is zero and has no meaningful
    // angle.
    if (activePointerCount < 2) {
        return 0f
    }
    val curCentroid = centroid(true)
    val prevCentroid = centroid(false)

    var rotSum = 0f
    var weight = 0f
    for (inputChange in changes) {
        if (inputChange.pressed && inputChange.previousPressed) {
            val curPos = inputChange.position
            val prevPos = inputChange.previousPosition

            val curOffset = curPos - curCentroid
            val prevOffset = prevPos - prevCentroid

            val curAngle = curOffset.angleOfOffset()
            val prevAngle = prevOffset.angleOfOffset()

            val dAngle = curAngle - prevAngle
            // The weight is the mean distance from the centroid. Pointers near the centroid, whose
            // angle swings widely, count for little.
            val w = (curOffset + prevOffset).getDistance() / 2f
            // Wrap the difference into [-180, 180] degrees.
            val normalizedAngle = when {
                // Moving from 170° to -170° gives dAngle -340, which becomes +20.
                dAngle > 180f -> dAngle - 360f
                dAngle < -180f -> dAngle + 360f
                else -> dAngle
            }
            rotSum += normalizedAngle * w
            weight += w
        }
    }

    // If we don't have any position data (eg, we received a touchDown/touchUp event
    // with no move event), we can't get an angle delta for this event.
    return if (weight == 0f) 0f else rotSum / weight
}

package unnamed

class VelocityTracker2D {
    private val xTracker = gvk(true)
    private val yTracker = gvk(true)

    fun addDelta(
        uptimeMillis: Long,
        delta: Long,
    ) {
        // delta packs the x value in the high 32 bits and the y value in the low 32 bits
        xTracker.add(uptimeMillis, Float.fromBits((delta shr 32).toInt()))
        // The mask keeps the low 32 bits, and toInt keeps their bit pattern, so negative y values
        // decode correctly.
        yTracker.add(uptimeMillis, Float.fromBits((delta and 0xffffffffL).toInt()))
    }

    fun calculateVelocity() =
        velocityOf(xTracker.calculateVelocity(Float.MAX_VALUE), yTracker.calculateVelocity(Float.MAX_VALUE))
}

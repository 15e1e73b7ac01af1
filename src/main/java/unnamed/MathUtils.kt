/*
 * Float helpers for a fast approximate cube root and linear interpolation.
 */
package unnamed

object MathUtils {
    // Fast cube root: bit-level initial estimate refined by two Newton iterations.
    fun cubeRoot(x: Float): Float {
        val estimate = Float.fromBits(((x.toRawBits().toLong() and 0x1ffffffffL) / 3L).toInt() + 709952852)
        // Each step is a Newton update y − (y − x/y²)/3 toward y³ = x.
        val refined = estimate - (estimate - x / (estimate * estimate)) * 0.33333334f
        return refined - (refined - x / (refined * refined)) * 0.33333334f
    }
    /**
     * The result is rounded, so lerpInt(0, 10, 0.25f) gives round(2.5) = 3.
     */
    fun lerpInt(start: Int, stop: Int, fraction: Float): Int = start + Math.round((stop - start).toDouble() * fraction).toInt()
    /**
     * A fraction of 0 returns start, and 1 returns stop.
     */
    fun lerpFloat(start: Float, stop: Float, fraction: Float): Float = start * (1f - fraction) + stop * fraction
}

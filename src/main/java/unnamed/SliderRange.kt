package unnamed

/**
 * Double-valued slider range.
 *
 * @param min lower bound
 * @param max upper bound
 * @param step step size
 * @param formatCode token used by call sites to format the current value
 */
class SliderRange(
    val min: Double,
    val max: Double,
    val step: Double,
    val formatCode: String
) {
    /** Maps a value to its fraction of the range; an empty range maps to 0. */
    fun toFraction(value: Double): Float {
        if (max == min) return 0f
        // Values outside the range are not clamped: min 0, max 10 gives 0.25 for 2.5 and 1.2 for
        // 12.
        return ((value - min) / (max - min)).toFloat()
    }
}

/*
 * Three fixed modes, each wrapping an Int; the private constructor blocks creating others.
 */
package unnamed

@JvmInline
value class SegmentedMode private constructor(private val value: Int) {
    companion object {
        val MODE_A = SegmentedMode(0)
        val MODE_B = SegmentedMode(1)
        val MODE_C = SegmentedMode(2)
    }
}

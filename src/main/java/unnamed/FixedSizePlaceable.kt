/*
 * Sets a fixed packed size once at construction and places nothing.
 */
package unnamed

internal class FixedSizePlaceable(width: Int, height: Int) : oae() {
    init {
        // Width fills the high 32 bits and height the low 32; the mask keeps a negative height
        // from sign-extending over the width bits.
        U0(uz9.c((height.toLong() and 0xffffffffL) or (width.toLong() shl 32)))
    }

    override fun m0(alignmentLine: ik): Int = Int.MIN_VALUE

    public override fun Q0(
        position: Long,
        zIndex: Float,
        layerBlock: (mr8.() -> Unit)?
    ) {
    }
}

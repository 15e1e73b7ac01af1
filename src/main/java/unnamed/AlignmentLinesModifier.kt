/*
 * Provides the AlignmentLines hooks for a LayoutCoordinator receiver, each reading U2() on it, so
 * a null U2() makes any of them throw through the `!!`. computePosition shifts a packed float
 * position by an integer offset.
 */
package unnamed

import androidx.compose.ui.node.AlignmentLinesOwner

import androidx.compose.ui.layout.AlignmentLine

internal class AlignmentLinesModifier(alignmentLinesOwner: AlignmentLinesOwner) :
    AlignmentLines(alignmentLinesOwner) {
    override fun LayoutCoordinator.computePosition(position: ImageFilterState): ImageFilterState {
        val offset = U2()!!.v1()
        // The high 32 bits of packedValue carry x's float bits and the low 32 bits carry y's; e.g.
        // x = 1.5f with offset.x = 2 yields 3.5f.
        val x = offset.x.toFloat() + Float.fromBits((position.packedValue shr 32).toInt())
        val y = offset.y.toFloat() + Float.fromBits((position.packedValue and 0xffffffffL).toInt())
        // Masking y's bits stops the sign extension of a negative y from overwriting the x half.
        return ImageFilterState((x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL))
    }

    override val LayoutCoordinator.alignmentLinesMap: Map<AlignmentLine, Int>
        get() = U2()!!.o1().m()

    override fun LayoutCoordinator.getLinePosition(alignmentLine: AlignmentLine): Int =
        U2()!!.m0(alignmentLine)
}

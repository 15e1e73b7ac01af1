package unnamed

import androidx.compose.ui.node.AlignmentLinesOwner

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.AlignmentLine

internal class AlignmentLinesModifier(alignmentLinesOwner: AlignmentLinesOwner) :
    AlignmentLines(alignmentLinesOwner) {
    /**
     * Every member here throws NullPointerException when U2() returns null.
     */
    override fun luc.d(position: Offset): Offset {
        val offset = U2()!!.v1()
        return Offset(offset.x.toFloat(), offset.y.toFloat()) + position
    }

    override val luc.alignmentLinesMap: Map<AlignmentLine, Int>
        get() = U2()!!.o1().m()

    override fun luc.i(alignmentLine: AlignmentLine): Int =
        U2()!!.m0(alignmentLine)
}

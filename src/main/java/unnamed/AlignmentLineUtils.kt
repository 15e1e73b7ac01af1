package unnamed

import androidx.compose.ui.layout.AlignmentLine

/**
 * Reads alignment line positions of a placeable, placing its child when the line is not recorded yet.
 */
object AlignmentLineUtils {

    /**
     * Returns the relative alignment line position in the coordinates of [this].
     */
    fun ufb.alignmentLineOf(alignmentLine: AlignmentLine): Int =
        calculateAlignmentLine(alignmentLine)

    /**
     * Returns the value recorded in the measure result when present. Otherwise takes the child's
     * position of the line, places this placeable again while the child is flagged, and adds the
     * child's offset along the line's axis. [Int.MIN_VALUE] stands for an unknown line.
     */
    fun ufb.calculateAlignmentLine(
        alignmentLine: AlignmentLine
    ): Int {
        val child: ufb? = m1()
        if (child == null) {
            fv9.b("Child of $this cannot be null when calculating alignment line")
        }
        val hasAlignmentLine = o1().m().containsKey(alignmentLine)
        if (hasAlignmentLine) {
            // A recorded key mapped to null is treated as an unknown line.
            return o1().m()[alignmentLine] ?: Int.MIN_VALUE
        }
        val positionInChild = child!!.m0(alignmentLine)
        if (positionInChild == Int.MIN_VALUE) {
            return Int.MIN_VALUE
        }
        // The child and this placeable are flagged only while L1 places again. Both flags are
        // cleared afterwards so later placements run unflagged.
        child.V1(true)
        S1(true)
        L1()
        child.V1(false)
        S1(false)
        // Lines of type z39 add the child's y offset and others the x offset. For example, 12 in
        // the child plus y 30 gives 42.
        return positionInChild + if (alignmentLine is z39) {
            PackedIntPair.getY(child.v1())
        } else {
            PackedIntPair.getX(child.v1())
        }
    }
}

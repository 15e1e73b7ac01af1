package unnamed

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.node.AlignmentLinesOwner

internal abstract class AlignmentLines(
    val alignmentLinesOwner: AlignmentLinesOwner,
) {
    // While we are not dirty this will represent our current alignment lines values. While we
    // are dirty this will contain the previous alignment lines values.
    private val positions: MutableMap<AlignmentLine, Int> = HashMap()

    var placementChanged = false
    var measurementChanged = false
    var layoutChanged = false
    var ownerPlacementChanged = false
    var ownerMeasurementChanged = false

    var ancestorWithLines: AlignmentLinesOwner? = null

    // True while the positions need to be recalculated; set back to false by [recalculate].
    var valid = true

    /**
     * True when any of the change flags other than [measurementChanged] is set.
     */
    private val isAnyChanged: Boolean
        get() = placementChanged || layoutChanged || ownerPlacementChanged || ownerMeasurementChanged

    /**
     * Reading this refreshes ancestorWithLines as a side effect.
     */
    val hasAncestorWithLines: Boolean
        get() {
            updateAncestor()
            return ancestorWithLines != null
        }

    abstract val LayoutCoordinator.alignmentLinesMap: Map<AlignmentLine, Int>

    /**
     * Applied once per coordinator while walking the wrapped chain toward the owner's inner
     * coordinator.
     */
    abstract fun LayoutCoordinator.computePosition(position: ImageFilterState): ImageFilterState

    /** Returns the position of the given [alignmentLine] on the receiver coordinator. */
    abstract fun LayoutCoordinator.getLinePosition(alignmentLine: AlignmentLine): Int

    /**
     * Records [alignmentLine] at [initialPosition] in [initialCoordinator], translated up to the
     * owner's inner coordinator and merged with any position already recorded for it.
     */
    private fun placeAlignmentLine(
        alignmentLine: AlignmentLine,
        initialPosition: Int,
        initialCoordinator: LayoutCoordinator,
    ) {
        val initial = initialPosition.toFloat()
        // The same value goes into both halves (x in the high 32 bits, y in the low), so the walk
        // works for horizontal and vertical lines alike. Example: 10 becomes (10f, 10f).
        var position =
            ImageFilterState((initial.toRawBits().toLong() shl 32) or (initial.toRawBits().toLong() and 0xffffffffL))
        var currentCoordinator = initialCoordinator
        while (true) {
            position = currentCoordinator.computePosition(position)
            // The chain must reach the owner's inner coordinator, or the null wrapped throws.
            currentCoordinator = currentCoordinator.wrapped!!
            if (currentCoordinator == alignmentLinesOwner.innerCoordinator) {
                break
            }
            // A coordinator that defines the same line replaces the carried position with its own
            // value.
            if (currentCoordinator.alignmentLinesMap.containsKey(alignmentLine)) {
                val linePos = currentCoordinator.getLinePosition(alignmentLine).toFloat()
                position =
                    ImageFilterState((linePos.toRawBits().toLong() shl 32) or (linePos.toRawBits().toLong() and 0xffffffffL))
            }
        }
        // Horizontal lines read y from the low bits, and vertical lines read x from the high bits.
        val linePosition =
            Math.round(
                if (alignmentLine is HorizontalAlignmentLine) {
                    Float.fromBits((position.packedValue and 0xffffffffL).toInt())
                } else {
                    Float.fromBits((position.packedValue shr 32).toInt())
                },
            )
        // Several children reporting the same line are combined through mergePosition.
        positions[alignmentLine] =
            if (positions.containsKey(alignmentLine)) {
                mergePosition(alignmentLine, positions.getValue(alignmentLine), linePosition)
            } else {
                linePosition
            }
    }

    /**
     * Marks the alignment lines dirty and requests the layout or placement work that depends on them.
     */
    fun invalidate() {
        valid = true

        // Without a parent nothing is requested, not even the owner's own placement or layout.
        val parent = alignmentLinesOwner.parent ?: return
        // Placement invalidation takes precedence, and a parent relayout is requested only when
        // placement did not change.
        if (placementChanged) {
            parent.invalidatePlacement()
        } else if (layoutChanged || measurementChanged) {
            parent.requestLayout()
        }

        if (ownerPlacementChanged) {
            alignmentLinesOwner.invalidatePlacement()
        }

        if (ownerMeasurementChanged) {
            alignmentLinesOwner.requestLayout()
        }

        // Propagates upward until an owner with no parent is reached.
        parent.alignmentLines.invalidate()
    }

    /**
     * Recalculates the [positions] of this alignment lines.
     */
    fun recalculate() {
        // Rebuilt from scratch, so a line no longer reported by any child disappears.
        positions.clear()

        // Gather the alignment lines of the children as well as those of the coordinators
        // between each child and us.
        alignmentLinesOwner.forEachChild { child ->
            if (child.depth == Int.MAX_VALUE) return@forEachChild
            if (child.alignmentLines.valid) {
                child.resetLayout()
            }

            child.alignmentLines.positions.forEach { (line, position) ->
                placeAlignmentLine(line, position, child.innerCoordinator)
            }
            // Lines defined by coordinators between the child and this owner are added in the
            // owner's space as well.
            var lookaheadCoordinator = child.innerCoordinator.wrapped!!
            while (lookaheadCoordinator != alignmentLinesOwner.innerCoordinator) {
                lookaheadCoordinator.alignmentLinesMap.keys.forEach { line ->
                    placeAlignmentLine(line, lookaheadCoordinator.getLinePosition(line), lookaheadCoordinator)
                }
                lookaheadCoordinator = lookaheadCoordinator.wrapped!!
            }
        }
        // The owner's own inner coordinator values are written last, so they replace any merged
        // child value for the same line.
        positions.putAll(alignmentLinesOwner.innerCoordinator.alignmentLinesMap)
        valid = false
    }

    /**
     * Returns the alignment line positions from the last recalculation.
     */
    fun positionsOf(): Map<AlignmentLine, Int> = positions

    /**
     * Resets the state for this calculator.
     */
    fun reset() {
        // Clears every change flag and the cached ancestor, and sets valid back to true as
        // invalidate does.
        valid = true
        placementChanged = false
        layoutChanged = false
        measurementChanged = false
        ownerPlacementChanged = false
        ownerMeasurementChanged = false
        ancestorWithLines = null
    }

    /**
     * Updates [ancestorWithLines] with the closest owner, this one or an ancestor, that has one of
     * the change flags set.
     */
    fun updateAncestor() {
        // A cached ancestor that still has changes is kept. Otherwise the ancestor's parent
        // refreshes and its result is taken. With no parent and no own changes, the previous value
        // stays.
        ancestorWithLines =
            if (isAnyChanged) {
                alignmentLinesOwner
            } else {
                val parent = alignmentLinesOwner.parent ?: return
                val parentAncestor = parent.alignmentLines.ancestorWithLines
                if (parentAncestor != null && parentAncestor.alignmentLines.isAnyChanged) {
                    parentAncestor
                } else {
                    val ancestor = ancestorWithLines
                    if (ancestor == null || ancestor.alignmentLines.isAnyChanged) return
                    ancestor.parent?.alignmentLines?.updateAncestor()
                    ancestor.parent?.alignmentLines?.ancestorWithLines
                }
            }
    }
}

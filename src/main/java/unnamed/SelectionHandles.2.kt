package unnamed

import androidx.compose.foundation.text.selection.CrossStatus
import androidx.compose.foundation.text.selection.SelectableInfo
import androidx.compose.foundation.text.selection.Selection
import androidx.compose.foundation.text.selection.SelectionLayout

internal fun selectionFor(
    layout: SelectionLayout,
    boundaryFunction: OffsetProvider,
): Selection = buildSelection(
    layout = layout,
    boundaryFunction = boundaryFunction
)

internal fun adjustAnchor(
    layout: SelectionLayout,
    info: SelectableInfo,
    anchor: Selection.Anchor,
): Selection.Anchor = layout.resolveSelectionAnchor(
    info = info,
    previousSelectionAnchor = anchor
)

internal fun buildSelection(
    layout: SelectionLayout,
    boundaryFunction: OffsetProvider
): Selection {
    // Computed once so both anchors and the returned Selection agree on crossing.
    val isCrossed = layout.crossStatus == CrossStatus.CROSSED
    return Selection(
        start = layout.startInfo.resolveHandleAnchor(
            crossed = isCrossed,
            isStart = true,
            slot = layout.startSlot,
            boundaryFunction = boundaryFunction
        ),
        end = layout.endInfo.resolveHandleAnchor(
            crossed = isCrossed,
            isStart = false,
            slot = layout.endSlot,
            boundaryFunction = boundaryFunction
        ),
        crossed = isCrossed,
    )
}

/**
 * Resolves the [Selection.Anchor] for one handle (start or end).
 * Outside [slot] the handle keeps its raw offset; in [slot] it takes the start or end
 * of the range that [boundaryFunction] returns for that offset.
 */
private fun SelectableInfo.resolveHandleAnchor(
    crossed: Boolean,
    isStart: Boolean,
    slot: Int,
    boundaryFunction: OffsetProvider
): Selection.Anchor {
    val anchored = if (isStart) rawStartOffset else rawEndOffset
    if (slot != this.slot) {
        return anchorForOffset(anchored)
    }
    val offset = boundaryFunction.calculateOffset(this, anchored)
    // Uncrossed, the start handle takes the range start and the end handle its end; crossed, they
    // swap, so the start handle takes the range end.
    val pickStart = (crossed xor isStart)
    return anchorForOffset(if (pickStart) offset.start else offset.end)
}

/**
 * Returns a copy of this anchor moved to [newOffset] in [info].
 */
internal fun Selection.Anchor.anchorAt(info: SelectableInfo, newOffset: Int): Selection.Anchor {
    return copy(direction = info.textLayout.directionAt(newOffset), offset = newOffset)
}

/**
 * When a collapsed selection lies in a single selectable with non-empty text and there is a
 * previous selection, moves the dragged handle by one character.
 */
internal fun Selection.adjustForEmptyText(
    layout: SelectionLayout,
): Selection {
    var sel = this
    if (sel.isCollapsed(layout)) {
        val info = layout.currentInfo
        val text = info.text
        // Only a single selectable with non-empty text and a previous selection is adjusted;
        // otherwise the collapsed selection is returned unchanged.
        if (layout.size <= 1 && layout.previousSelection != null && text.isNotEmpty()) {
            sel = sel.snapToTextEdge(layout)
        }
    }
    return sel
}

/**
 * Moves the dragged handle one character away from the other handle. At the start of the
 * text it moves forward, at the end backward; elsewhere the direction follows the handle and
 * whether the previous selection was crossed.
 */
private fun Selection.snapToTextEdge(
    layout: SelectionLayout,
): Selection {
    val info = layout.currentInfo
    val text = info.text
    val offset = info.rawStartOffset
    val length = text.length
    // At offset 0 the only move is forward; the start handle then lies past the end handle, so the
    // selection becomes crossed.
    if (offset == 0) {
        val next = text.followingBreak(0)
        return if (layout.isStartHandle) {
            copy(start = start.anchorAt(info, newOffset = next), crossed = true)
        } else {
            copy(end = end.anchorAt(info, newOffset = next), crossed = false)
        }
    }
    // At the text end the only move is backward; the end handle then lies before the start handle,
    // so the selection becomes crossed.
    if (offset == length) {
        val prev = text.precedingBreak(length)
        return if (layout.isStartHandle) {
            copy(start = start.anchorAt(info, newOffset = prev), crossed = false)
        } else {
            copy(end = end.anchorAt(info, newOffset = prev), crossed = true)
        }
    }

    val crossLine = layout.previousSelection?.crossed == true
    // Uncrossed, the start handle moves back and the end handle forward; a crossed previous
    // selection reverses both.
    val direction = if (layout.isStartHandle xor crossLine) {
        text.precedingBreak(offset)
    } else {
        text.followingBreak(offset)
    }

    return if (layout.isStartHandle) {
        copy(start = start.anchorAt(info, newOffset = direction), crossed = crossLine)
    } else {
        copy(end = end.anchorAt(info, newOffset = direction), crossed = crossLine)
    }
}

/**
 * Resolves the anchor for the dragged handle, using the line edge anchor when the handle
 * changed selectable or line, or moved outward from a word boundary.
 */
private fun SelectionLayout.resolveSelectionAnchor(
    info: SelectableInfo,
    previousSelectionAnchor: Selection.Anchor,
): Selection.Anchor {
    val position = if (isStartHandle) info.rawStartOffset else info.rawEndOffset
    val migratingField = if (isStartHandle) startSlot else endSlot
    // The dragged handle is not in this selectable, so keep its raw offset.
    if (migratingField != info.slot) {
        return info.anchorForOffset(position)
    }
    // Both values are computed only on the branches that return them, and need no synchronization
    // because they stay local to this call.
    val currentLine by lazy(LazyThreadSafetyMode.NONE) { info.textLayout.lineForOffset(position) }
    val otherOffset = if (isStartHandle) info.rawEndOffset else info.rawStartOffset
    val computedAnchor by lazy(LazyThreadSafetyMode.NONE) {
        info.lineEdgeAnchor(
            currentLine = currentLine,
            currentOffset = position,
            otherOffset = otherOffset,
            isStart = isStartHandle,
            crossed = crossStatus == CrossStatus.CROSSED
        )
    }

    // The previous anchor belongs to another selectable, so its offset says nothing about this
    // text.
    if (info.selectableId != previousSelectionAnchor.selectableId) {
        return computedAnchor
    }
    val previousOffset = info.rawPreviousOffset
    // The dragged handle has not moved, so keep the previous anchor.
    if (position == previousOffset) {
        return previousSelectionAnchor
    }
    val previousLine = info.textLayout.lineForOffset(previousOffset)
    // The dragged handle moved to another line.
    if (currentLine != previousLine) {
        return computedAnchor
    }

    val previousAnchorOffset = previousSelectionAnchor.offset
    val previousWordBoundary = info.textLayout.wordBoundary(previousAnchorOffset)
    // Moving inward keeps the raw offset; moving outward snaps to the word or line edge only when
    // the previous anchor sat on a word boundary.
    return if (!info.isBeyondLimit(currentRawOffset = position, isStart = isStartHandle)) {
        info.anchorForOffset(position)
    } else if ((previousAnchorOffset == previousWordBoundary.start) || (previousAnchorOffset == previousWordBoundary.end)) {
        computedAnchor
    } else {
        info.anchorForOffset(position)
    }
}

/**
 * Returns whether [currentRawOffset] moved outward from the previous handle offset.
 */
internal fun SelectableInfo.isBeyondLimit(
    currentRawOffset: Int,
    isStart: Boolean
): Boolean {
    // No previous offset.
    if (rawPreviousOffset == -1) {
        // With no previous offset (-1), any position counts as moving outward.
        return true
    }

    // The handle has not moved.
    if (currentRawOffset == rawPreviousOffset) {
        return false
    }

    // Uncrossed, the start handle moves outward toward smaller offsets: previous 10, current 7
    // gives true; crossing flips the direction.
    return if (isStart xor (rawCrossStatus == CrossStatus.CROSSED)) {
        currentRawOffset < rawPreviousOffset
    } else {
        currentRawOffset > rawPreviousOffset
    }
}

/**
 * Resolves the anchor on [currentLine] from the word boundary around [currentOffset],
 * falling back to the line's start and end.
 */
internal fun SelectableInfo.lineEdgeAnchor(
    currentLine: Int,
    currentOffset: Int,
    otherOffset: Int,
    isStart: Boolean,
    crossed: Boolean,
): Selection.Anchor {
    val lineEndPosition = textLayout.wordBoundary(currentOffset)
    // A word boundary can start on an earlier line when the word wraps, so fall back to the line
    // start.
    val upstreamCandidate = if (textLayout.lineForOffset(lineEndPosition.start) == currentLine) {
        lineEndPosition.start
    } else if (currentLine >= textLayout.lineCount) {
        // Past the last line: use the start of the last line.
        textLayout.lineStart(textLayout.lineCount - 1)
    } else {
        textLayout.lineStart(currentLine)
    }
    val downstreamCandidate = if (textLayout.lineForOffset(lineEndPosition.end) == currentLine) {
        lineEndPosition.end
    } else if (currentLine >= textLayout.lineCount) {
        // Past the last line: use the end of the last line.
        textLayout.lineEnd(textLayout.lineCount - 1)
    } else {
        textLayout.lineEnd(currentLine)
    }
    // Never resolve onto the other handle's offset.
    if (upstreamCandidate == otherOffset) return anchorForOffset(downstreamCandidate)
    if (downstreamCandidate == otherOffset) return anchorForOffset(upstreamCandidate)
    // Example, uncrossed start handle: candidates 4 and 9, offset 6 gives 4; offset 10 gives 9.
    val anchorOffset = if (isStart xor crossed) {
        if (currentOffset > downstreamCandidate) {
            downstreamCandidate
        } else {
            upstreamCandidate
        }
    } else {
        if (currentOffset >= upstreamCandidate) {
            downstreamCandidate
        } else {
            upstreamCandidate
        }
    }
    return anchorForOffset(anchorOffset)
}

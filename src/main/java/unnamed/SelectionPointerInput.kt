/*
 * Builds a pointer-input Modifier that turns touch drags and mouse gestures into SelectionManager
 * calls for one selectable. Each of the two observers keeps its own position state. The touch
 * observer keeps an anchor plus the deltas it has not yet applied. The mouse observer keeps the
 * last position the selection accepted. The start, drag and extend handlers read
 * coordinatesProvider first and skip work when the coordinates are missing or detached.
 */
package unnamed

import androidx.compose.foundation.text.selection.MouseSelectionObserver
import androidx.compose.foundation.text.selection.SelectionAdjustment
import androidx.compose.foundation.text.selection.SelectionManager

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Adds selection gestures for the selectable with [selectableId] to a [Modifier]: touch drags
 * go to a drag observer and mouse input to a mouse observer, both forwarding to
 * [selectionManager].
 */
fun detectSelectionDrag(
    selectionManager: SelectionManager,
    selectableId: Long,
    coordinatesProvider: Function0<PlacedCoordinates?>,
): Modifier {
    // anchor is the position passed as the previous point to updateSelection, and accumulated
    // collects drag deltas not yet consumed.
    val dragEventHandler = object : SelectionDragObserver {
        var anchor: Long = ImageFilterState.zero()
        var accumulated: Long = ImageFilterState.zero()
        var adjustment = SelectionAdjustment.none()

        override fun onDown(point: Long) {
        }

        // adjustment is stored before any check, so later onDrag calls use it even if this start
        // returns early.
        override fun onStart(startPoint: Long, selectionAdjustment: SelectionAdjustment) {
            this.adjustment = selectionAdjustment
            val layoutCoordinates = coordinatesProvider()
            // With null coordinates, no selection is started and anchor keeps its old value, but
            // the hasSelection reset below still runs.
            if (layoutCoordinates != null) {
                if (!layoutCoordinates.isAttached) {
                    return
                }
                selectionManager.startSelection(
                    layoutCoordinates,
                    startPoint,
                    this.adjustment,
                    true,
                )
                anchor = startPoint
            }
            // Clears deltas left from an earlier drag so updatePos starts at anchor.
            if (selectionManager.hasSelection(selectableId)) {
                this.accumulated = ImageFilterState.zero()
            }
        }

        override fun onStop() {
            if (selectionManager.hasSelection(selectableId)) {
                selectionManager.endSelection()
            }
        }

        override fun onUp() {
        }

        // Deltas that arrive with null or detached coordinates, or with no selection, are dropped
        // rather than accumulated.
        override fun onDrag(delta: Long) {
            val layoutCoordinates = coordinatesProvider()
            if (layoutCoordinates == null) {
                return
            }
            if (layoutCoordinates.isAttached) {
                if (!selectionManager.hasSelection(selectableId)) {
                    return
                }
                accumulated = ImageFilterState.add(accumulated, delta)
                // Example: with anchor A, delta d1 is not consumed, then d2 arrives, so
                // ImageFilterState.add gives updatePos A + d1 + d2. If that update is consumed,
                // anchor becomes it and accumulated returns to zero.
                val updatePos = ImageFilterState.add(anchor, accumulated)
                val consumed = selectionManager.updateSelection(
                    layoutCoordinates,
                    updatePos,
                    anchor,
                    false,
                    adjustment,
                    true,
                )

                // Only update anchor/reset accumulated when drag was actually consumed
                if (consumed) {
                    anchor = updatePos
                    accumulated = ImageFilterState.zero()
                }
            }
        }

        override fun onCancel() {
            if (selectionManager.hasSelection(selectableId)) {
                selectionManager.endSelection()
            }
        }
    }
    val mouseEventHandler = object : MouseSelectionObserver {
        var lastPosition = ImageFilterState.zero()
        // Null coordinates return true and report the event as handled, while detached coordinates
        // or no selection return false.
        override fun onDrag(
            dragPosition: Long,
            adjustment: SelectionAdjustment
        ): Boolean {
            val layoutCoordinates = coordinatesProvider() ?: return true
            if (!layoutCoordinates.isAttached) {
                return false
            }
            if (!selectionManager.hasSelection(selectableId)) {
                return false
            }
            // lastPosition is passed as the previous position and moves only when updateSelection
            // reports the change consumed.
            val consumed = selectionManager.updateSelection(
                layoutCoordinates,
                dragPosition,
                lastPosition,
                false,
                adjustment,
                false
            )
            // Only update lastPosition when selection was actually modified
            if (consumed) {
                lastPosition = dragPosition
            }
            return true
        }

        // Ends the selection without the hasSelection check that the touch onStop and onCancel
        // use.
        override fun onDragDone() {
            selectionManager.endSelection()
        }

        // Behaves like onDrag but always passes SelectionAdjustment.none().
        override fun onExtendDrag(dragPosition: Long): Boolean {
            val layoutCoordinates = coordinatesProvider() ?: return true
            if (!layoutCoordinates.isAttached) {
                return false
            }
            if (!selectionManager.hasSelection(selectableId)) {
                return false
            }
            val consumed = selectionManager.updateSelection(
                layoutCoordinates,
                dragPosition,
                lastPosition,
                false,
                SelectionAdjustment.none(),
                false
            )
            // Only update lastPosition when selection was actually modified
            if (consumed) {
                lastPosition = dragPosition
            }
            return true
        }

        override fun onExtend(
            downPosition: Long
        ): Boolean {
            // Unlike onDrag, this returns false for null coordinates. It also runs the update
            // before checking hasSelection, and the result tells whether this selectable has a
            // selection afterwards.
            val layoutCoordinates = coordinatesProvider() ?: return false
            if (!layoutCoordinates.isAttached) {
                return false
            }
            val consumed = selectionManager.updateSelection(
                layoutCoordinates,
                downPosition,
                lastPosition,
                false,
                SelectionAdjustment.none(),
                false
            )
            // Only update lastPosition when selection was actually modified
            if (consumed) {
                lastPosition = downPosition
            }
            return selectionManager.hasSelection(selectableId)
        }

        override fun onStart(
            downPosition: Long,
            adjustment: SelectionAdjustment,
            clickCount: Int
        ): Boolean {
            val layoutCoordinates = coordinatesProvider() ?: return false
            if (!layoutCoordinates.isAttached) {
                return false
            }
            // Passes false as the last argument, where the touch onStart passes true.
            selectionManager.startSelection(
                layoutCoordinates,
                downPosition,
                adjustment,
                false,
            )
            // Set even if the start selected nothing, so the next drag or extend compares against
            // this point.
            lastPosition = downPosition
            return selectionManager.hasSelection(selectableId)
        }

    }

    // Both handlers are the pointerInput keys. A Modifier from another call holds new objects, so
    // the gesture block restarts when that Modifier is swapped in.
    return Modifier.pointerInput(mouseEventHandler, dragEventHandler) {
        detectSelectionGestures(mouseEventHandler, dragEventHandler)
    }
}

/*
 * Routes a drag-and-drop session through a tree of nodes, each of which can be both a drop target
 * and a drag source. startDragAndDrop asks each attached node the traversal reaches for a target
 * and registers those that return one with the manager. updateTarget then tracks, per node, which
 * descendant is under the pointer, so entered, moved, exited and drop events go either to that
 * child or to the node's own target. endDragAndDrop clears this state. startTransfer walks the
 * same nodes to find one whose measured bounds contain the start point.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropManager
import androidx.compose.ui.draganddrop.DragAndDropModifierNode
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.unit.IntSize

internal class DragAndDropNode(
    private var onStartTransfer: ((scope: DragAndDropTransferScope, localStartOffset: Offset) -> Unit)? = null,
    private val onDropTargetValidate: ((DragAndDropEvent) -> DragAndDropTarget?)? = null,
) : Modifier.Node(),
    TraversableNode,
    DelegatableNode,
    DragAndDropTarget,
    DragAndDropModifierNode,
    LayoutAwareModifierNode {

    override val traverseKey: Any = Unset

    /**
     * Last measured size, IntSize.Zero until the first remeasure; startTransfer tests start points
     * against it, and a zero size contains no point.
     */
    var size: IntSize = IntSize.Zero
        private set

    override fun onRemeasured(size: IntSize) {
        this.size = size
    }

    /**
     * Target returned by this node's onDropTargetValidate for the current session; it is set in
     * startDragAndDrop and cleared only in endDragAndDrop and onReset.
     */
    private var currentTarget: DragAndDropTarget? = null
    /**
     * Descendant that updateTarget found under the pointer. onDrop hands the drop to it, while
     * enter and move events reach it only when currentTarget is null.
     */
    private var childTarget: DragAndDropNode? = null

    private fun requireDragAndDropManager(): DragAndDropManager =
        requireOwner().dragAndDropManager

    override fun onReset() {
        currentTarget = null
        childTarget = null
    }

    override fun onDragEntered(event: DragAndDropEvent) {
        // If we have a current target, just call it; otherwise call the child target.
        (currentTarget ?: childTarget)?.onDragEntered(event)
    }

    /**
     * Both targets hear of the exit, but only the child link is dropped; currentTarget stays for
     * the rest of the session.
     */
    override fun onDragExited(event: DragAndDropEvent) {
        currentTarget?.onDragExited(event)
        childTarget?.onDragExited(event)
        childTarget = null
    }

    override fun onDrop(event: DragAndDropEvent): Boolean {
        val childTarget = childTarget
        // A child under the pointer takes the drop alone, and this node's own target is not asked;
        // with neither target, the result is false.
        return if (childTarget == null) {
            // If we are meant to handle the drop, return the value of
            // `currentTarget.onDrop` (if any) by default.
            currentTarget?.onDrop(event) ?: false
        } else {
            // Otherwise, hand off responsibility to our child.
            childTarget.onDrop(event)
        }
    }

    override fun onDragMoved(event: DragAndDropEvent) {
        // If we have a current target, just call it; otherwise call the child target.
        (currentTarget ?: childTarget)?.onDragMoved(event)
    }

    override fun updateTarget(event: DragAndDropEvent) {
        // Keep the current child while the drag position is still over it; otherwise search
        // the descendants for the first valid target under the drag position.
        val currentChild = childTarget
        // The previous child is reused while isTargetAt still holds, so the descendant search runs
        // only after the pointer left it; a detached node finds no child.
        val nearestChild: DragAndDropNode? =
            if (currentChild != null && currentChild.isTargetAt(event.positionInRoot())) {
                currentChild
            } else if (!node.isAttached) {
                null
            } else {
                var match: DragAndDropNode? = null
                searchDescendants { child ->
                    if (
                        requireDragAndDropManager().isValidTarget(child) &&
                            child.isTargetAt(event.positionInRoot())
                    ) {
                        match = child
                        TraversalResult.CancelTraversal
                    } else {
                        TraversalResult.ContinueTraversal
                    }
                }
                match
            }

        when {
            // A child became the target: enter it and leave our own target.
            nearestChild != null && currentChild == null -> {
                nearestChild.dispatchEntered(event)
                currentTarget?.onDragExited(event)
            }
            // No child is the target any more: enter our own target and leave the child.
            nearestChild == null && currentChild != null -> {
                currentTarget?.dispatchEntered(event)
                currentChild.onDragExited(event)
            }
            // The target moved from one child to another.
            nearestChild != currentChild -> {
                // Reached only when both are non-null and differ, since the two cases above handle
                // a null on either side; moving from child A to child B enters B and exits A.
                nearestChild?.dispatchEntered(event)
                currentChild?.onDragExited(event)
            }
            // Still over the same child.
            nearestChild != null -> nearestChild.updateTarget(event)
            // Still over our own target.
            else -> currentTarget?.updateTarget(event)
        }

        childTarget = nearestChild
    }

    /**
     * Each attached node gets its own validate call, not only the first one, and every node that
     * returns a target is registered; the result is true if at least one did. The check throws if
     * a node still holds a target, so the previous session must have been ended or reset.
     */
    fun startDragAndDrop(startEvent: DragAndDropEvent): Boolean {
        var targetFound = false
        traverseDragTargets(
            node = this,
            onTarget = { dragTarget ->
                if (!dragTarget.isAttached) {
                    return@traverseDragTargets TraversalResult.SkipSubtreeAndContinueTraversal
                }

                check(dragTarget.currentTarget == null) {
                    "DragAndDropTarget self reference must be null at the start of a drag and drop session"
                }

                dragTarget.currentTarget = dragTarget.onDropTargetValidate?.let { it(startEvent) }

                val foundTarget = (dragTarget.currentTarget != null)
                targetFound = targetFound || foundTarget
                if (foundTarget) {
                    requireDragAndDropManager().addTarget(dragTarget)
                }

                TraversalResult.ContinueTraversal
            }
        )
        return targetFound
    }

    /**
     * Lets each attached node's own target finish the session, then clears both links so the next
     * startDragAndDrop passes its null check.
     */
    override fun endDragAndDrop(event: DragAndDropEvent) {
        traverseDragTargets(
            node = this,
            onTarget = { dragTarget ->
                if (!dragTarget.node.isAttached) {
                    return@traverseDragTargets TraversalResult.SkipSubtreeAndContinueTraversal
                }

                dragTarget.currentTarget?.endDragAndDrop(event)
                dragTarget.currentTarget = null
                dragTarget.childTarget = null
                TraversalResult.ContinueTraversal
            }
        )
    }

    /**
     * The offset is in this node's coordinates. Each candidate converts it into its own space and
     * is skipped when the point lies outside its measured size. For example, a point (10, 10) and
     * a child at (5, 5) of size 20x20 give local (5, 5), which is inside, so that child's callback
     * runs. With Offset.Unspecified no bounds test is made. The walk stops once isTransferStarted
     * reports true.
     */
    fun DragAndDropTransferScope.startTransfer(offset: Offset, isTransferStarted: () -> Boolean) {
        val rootCoordinates = requireLayoutNode().coordinates

        traverseDragTargets(
            node = this@DragAndDropNode,
            onTarget = { dragTarget ->
                if (!dragTarget.isAttached) {
                    return@traverseDragTargets TraversalResult.SkipSubtreeAndContinueTraversal
                }

                val transfer = dragTarget.onStartTransfer ?: run {
                    return@traverseDragTargets TraversalResult.ContinueTraversal
                }

                if (offset != Offset.Unspecified) {
                    val localStartOffset = dragTarget.requireLayoutNode()
                        .coordinates
                        .localPositionOf(rootCoordinates, offset)
                    if (!dragTarget.size.toSize().toRect().contains(localStartOffset)) {
                        return@traverseDragTargets TraversalResult.ContinueTraversal
                    }
                    transfer(this@startTransfer, localStartOffset)
                } else {
                    transfer(this@startTransfer, Offset.Unspecified)
                }

                // Stop iterating once the transfer has started.
                if (isTransferStarted.invoke()) TraversalResult.CancelTraversal else TraversalResult.ContinueTraversal
            }
        )
    }

    /**
     * Throws IllegalStateException when this node has no transfer callback, then lets the manager
     * begin the drag from this node.
     */
    override fun startDragAt(offset: Offset) {
        check(onStartTransfer != null)
        requireDragAndDropManager().startDrag(this, offset)
    }

    override val isDragInProgress: Boolean
        get() {
            return requireDragAndDropManager().isDragInProgress()
        }

    companion object {
        private object Unset
    }
}

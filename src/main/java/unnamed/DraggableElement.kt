/*
 * Modifier element carrying the drag configuration for a DraggableNode. create builds a node from
 * the stored values, and update hands the same values to an existing node through r4. Compose
 * compares elements with equals and hashCode to decide whether update is needed. Both calls pass
 * the arguments in the node's order, which puts overscrollEffect before startDragImmediately,
 * unlike this constructor.
 */
package unnamed

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.gestures.DraggableNode
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.node.ModifierNodeElement

internal class DraggableElement<T>(
    private val state: DraggableState<T>,
    private val orientation: Orientation,
    private val enabled: Boolean,
    private val reverseDirection: Boolean?,
    private val interactionSource: IconSizeState?,
    private val startDragImmediately: Boolean? = null,
    private val overscrollEffect: OverscrollEffect?,
    private val flingBehavior: FlingBehavior? = null,
) : ModifierNodeElement<DraggableNode<T>>() {
    /**
     * Keep this argument order in step with update, since the two share the node's parameter order
     * rather than the constructor's.
     */
    override fun create(): DraggableNode<T> = DraggableNode(
        state,
        orientation,
        enabled,
        reverseDirection,
        interactionSource,
        overscrollEffect,
        startDragImmediately,
        flingBehavior,
    )

    /**
     * Runs on the retained node when the new element is not equal to the previous one.
     */
    override fun update(node: DraggableNode<T>) {
        node.r4(
            state,
            orientation,
            enabled,
            reverseDirection,
            interactionSource,
            overscrollEffect,
            startDragImmediately,
            flingBehavior,
        )
    }

    /**
     * Every constructor property takes part, so a change to any of them leads to update.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DraggableElement<*>) return false

        if (state != other.state) return false
        if (orientation != other.orientation) return false
        if (enabled != other.enabled) return false
        if (reverseDirection != other.reverseDirection) return false
        if (interactionSource != other.interactionSource) return false
        if (startDragImmediately != other.startDragImmediately) return false
        if (overscrollEffect != other.overscrollEffect) return false
        if (flingBehavior != other.flingBehavior) return false

        return true
    }

    /**
     * Uses the same fields as equals, with null hashing to 0, so equal elements always hash alike.
     */
    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + orientation.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + (reverseDirection?.hashCode() ?: 0)
        result = 31 * result + (interactionSource?.hashCode() ?: 0)
        result = 31 * result + (startDragImmediately?.hashCode() ?: 0)
        result = 31 * result + (overscrollEffect?.hashCode() ?: 0)
        result = 31 * result + (flingBehavior?.hashCode() ?: 0)
        return result
    }
}

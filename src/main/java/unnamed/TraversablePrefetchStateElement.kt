/*
 * Gives Compose a modifier element that creates a TraversablePrefetchStateNode for prefetchState.
 * Equality and hash depend only on prefetchState, so Compose can compare elements across
 * recompositions and, when they differ, pass the existing node to update instead of creating a new
 * one.
 */
package unnamed

import androidx.compose.foundation.lazy.layout.TraversablePrefetchStateNode
import androidx.compose.ui.node.ModifierNodeElement

/**
 * Modifier element that creates a [TraversablePrefetchStateNode] for [prefetchState] and keeps it updated.
 */
internal class TraversablePrefetchStateElement(
    val prefetchState: rva,
) : ModifierNodeElement<TraversablePrefetchStateNode>() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TraversablePrefetchStateElement) return false
        if (prefetchState != other.prefetchState) return false
        return true
    }

    override fun hashCode(): Int {
        return prefetchState.hashCode()
    }

    override fun create(): TraversablePrefetchStateNode {
        return TraversablePrefetchStateNode(prefetchState)
    }

    override fun update(node: TraversablePrefetchStateNode) {
        node.setPrefetchState(prefetchState)
    }

    override fun toString(): String {
        return "TraversablePrefetchStateModifierElement(prefetchState=$prefetchState)"
    }
}

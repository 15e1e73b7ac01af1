/*
 * Wraps one indication node so it can be swapped at runtime without replacing this node.
 */
package unnamed

import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode

/**
 * A [DelegatingNode] that delegates to a replaceable indication node.
 */
class IndicationNodeDelegate(
    indicationNode: DelegatableNode,
) : DelegatingNode() {
    private var indication: DelegatableNode = indicationNode

    init {
        delegate(indicationNode)
    }

    fun setIndication(indicationNode: DelegatableNode) {
        // The old node is undelegated before the new one is added, so only one indication is
        // attached at a time.
        undelegate(indication)
        indication = indicationNode
        delegate(indicationNode)
    }
}

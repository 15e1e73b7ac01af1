package unnamed

import androidx.compose.ui.semantics.SemanticsNode

/**
 * A version of [SemanticsNode] that's filtered to only the children that are deemed 'current'.
 */
internal class FilteredSemanticsNode(semanticsNode: SemanticsNode, currentSemanticsNodes: gz9<b9h>) {
    val config = semanticsNode.z()
    val childIds: sdc

    init {
        val children = semanticsNode.v()
        childIds = sdc(children.size)
        for (i in children.indices) {
            val child = children[i]
            // Only children whose ids are in currentSemanticsNodes are kept, in their original
            // order.
            if (currentSemanticsNodes.a(child.id)) {
                childIds.h(child.id)
            }
        }
    }
}

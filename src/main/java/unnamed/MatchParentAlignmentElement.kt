/*
 * Provides a modifier element that creates and updates a MatchParentAlignmentNode from an
 * alignment and a match-parent flag. Because equality and hashing cover only these two values,
 * Compose updates the existing node instead of replacing it when an equal element is recomposed.
 */
package unnamed

import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class MatchParentAlignmentElement(
    val alignment: Alignment,
    val matchParentSize: Boolean,
    val inspectorInfo: (InspectorInfo) -> Unit,
) : ModifierNodeElement<MatchParentAlignmentNode>() {
    override fun create(): MatchParentAlignmentNode = MatchParentAlignmentNode(
        alignment = alignment,
        matchParentSize = matchParentSize,
    )

    /**
     * The node is changed in place, so its state lasts across recompositions.
     */
    override fun update(node: MatchParentAlignmentNode) {
        node.alignment = alignment
        node.matchParentSize = matchParentSize
    }

    /**
     * inspectorInfo is left out of equality, so two elements that differ only in inspector data
     * count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherModifier = other as? MatchParentAlignmentElement ?: return false
        return alignment == otherModifier.alignment && matchParentSize == otherModifier.matchParentSize
    }

    override fun hashCode(): Int {
        var result = alignment.hashCode()
        result = 31 * result + matchParentSize.hashCode()
        return result
    }
}

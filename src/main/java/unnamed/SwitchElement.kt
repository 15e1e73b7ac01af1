/*
 * Compose modifier element that creates a SwitchNode from its checked, click, enabled, interaction
 * and elevation values. When recomposition yields an element that is not equal, it copies those
 * values onto the existing node. Equality therefore decides whether update runs. onClick is
 * compared by identity, so a new lambda instance causes an update.
 */
package unnamed

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp

internal class SwitchElement(
    val checked: Boolean,
    val onClick: () -> Unit,
    val enabled: Boolean,
    val interactionSource: eaf,
    val elevation: Dp
) : ModifierNodeElement<SwitchNode>() {

    override fun create(): SwitchNode = SwitchNode(
        checked = checked,
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactionSource,
        elevation = elevation
    )

    override fun update(node: SwitchNode) {
        node.onClick = onClick
        node.enabled = enabled
        node.interactionSource = interactionSource
        node.elevation = elevation
        // Only a real change of checked calls resetState, so updates to other fields leave the
        // node's state untouched.
        if (node.checked != checked) {
            node.checked = checked
            node.resetState()
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SwitchElement) return false

        if (checked != other.checked) return false
        if (enabled != other.enabled) return false
        // Uses reference identity for the lambda, which matches the identity-based hashCode
        // lambdas normally have and keeps equal elements' hashes equal.
        if (onClick !== other.onClick) return false
        if (interactionSource != other.interactionSource) return false
        if (elevation != other.elevation) return false

        return true
    }

    override fun hashCode(): Int {
        var result = checked.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + onClick.hashCode()
        result = 31 * result + interactionSource.hashCode()
        result = 31 * result + elevation.hashCode()
        return result
    }
}

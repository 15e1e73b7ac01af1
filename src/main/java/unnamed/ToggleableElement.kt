/*
 * Holds a toggleable modifier's settings and passes them to a ToggleableNode: create builds a new
 * node, and update pushes them into an existing one. Compose calls update only when an element is
 * not equal to the previous one. equals and hashCode therefore cover all seven properties.
 */
package unnamed

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.selection.ToggleableNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.semantics.Role

private class ToggleableElement(
    private val checked: Boolean,
    private val interactionSource: MutableInteractionSource?,
    private val indication: IndicationNodeFactory?,
    private val enabled: Boolean,
    private val required: Boolean,
    private val role: Role?,
    private val onCheckedChange: (Boolean) -> Unit
) : ModifierNodeElement<ToggleableNode>() {
    override fun create() = ToggleableNode(
        checked,
        interactionSource,
        indication,
        enabled,
        required,
        role,
        onCheckedChange
    )

    override fun update(node: ToggleableNode) {
        node.update(
            checked,
            interactionSource,
            indication,
            enabled,
            required,
            role,
            onCheckedChange
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ToggleableElement) {
            return false
        }

        if (checked != other.checked) return false
        if (interactionSource != other.interactionSource) return false
        if (indication != other.indication) return false
        if (enabled != other.enabled) return false
        if (required != other.required) return false
        if (role != other.role) return false
        // The callback is compared by reference, so a new lambda instance makes elements unequal
        // even if it behaves the same.
        if (onCheckedChange !== other.onCheckedChange) return false

        return true
    }

    override fun hashCode(): Int {
        var result = checked.hashCode()
        // Null properties hash to 0, and each step multiplies by 31 before adding, so field order
        // changes the result.
        result = 31 * result + (interactionSource?.hashCode() ?: 0)
        result = 31 * result + (indication?.hashCode() ?: 0)
        result = 31 * result + enabled.hashCode()
        result = 31 * result + required.hashCode()
        result = 31 * result + (role?.hashCode() ?: 0)
        result = 31 * result + onCheckedChange.hashCode()
        return result
    }
}

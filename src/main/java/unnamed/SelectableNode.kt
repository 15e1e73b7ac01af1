/*
 * Clickable node that also exposes a selected flag in semantics. updateSelection stores the new
 * flag, refreshes semantics only when it changed, then hands the remaining arguments to
 * ClickableNode.update.
 */
package unnamed

import androidx.compose.foundation.ClickableNode
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private class SelectableNode(
    selected: Boolean,
    interactionSource: MutableInteractionSource,
    indication: IndicationNodeFactory?,
    useLocalIndication: Boolean,
    enabled: Boolean,
    role: Role?,
    onClick: () -> Unit
) : ClickableNode(
    interactionSource,
    indication,
    useLocalIndication,
    enabled,
    null,
    role,
    onClick
) {
    var selected: Boolean = selected
        private set

    fun updateSelection(
        selected: Boolean,
        interactionSource: MutableInteractionSource,
        indication: IndicationNodeFactory?,
        useLocalIndication: Boolean,
        enabled: Boolean,
        role: Role?,
        onClick: () -> Unit
    ) {
        // Comparing first avoids a semantics invalidation on every update when the selection is
        // unchanged.
        if (this.selected != selected) {
            this.selected = selected
            invalidateSemantics()
        }
        super.update(interactionSource, indication, useLocalIndication, enabled, null, role, onClick)
    }

    override fun SemanticsPropertyReceiver.applyAdditionalSemantics() {
        // Qualified with this@SelectableNode because inside the receiver, selected refers to the
        // semantics property.
        this.selected = this@SelectableNode.selected
    }
}

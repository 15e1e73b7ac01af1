/*
 * A clickable node for a three-state checkbox that exposes its state to accessibility semantics.
 * updateState refreshes semantics only when the state changes, and it always passes the click
 * settings on to the base node. The toggle action reports the change through onClick and does not
 * set the state itself.
 */
package unnamed

import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.ui.draw.DrawModifierKt
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role

class TriStateCheckboxNode(
    var state: TriState,
    interactionSource: IconSizeState,
    indicationNodeFactory: IndicationNodeFactory,
    useLocalIndication: Boolean,
    enabled: Boolean,
    role: Role?,
    onClick: Function0<Unit>
) : AbstractClickableNode(
    interactionSource,
    indicationNodeFactory,
    useLocalIndication = useLocalIndication,
    enabled = enabled,
    onLongClickLabel = null,
    role = role,
    onClick = onClick
) {
    fun updateState(
        state: TriState,
        interactionSource: IconSizeState,
        indicationNodeFactory: IndicationNodeFactory,
        useLocalIndication: Boolean,
        enabled: Boolean,
        role: Role?,
        onClick: Function0<Unit>
    ) {
        if (this.state != state) {
            this.state = state
            Invalidator.invalidateSemantics(this)
        }
        // The long-click label is always null for this node.
        super.update(interactionSource, indicationNodeFactory, useLocalIndication, enabled, null, role, onClick)
    }

    override fun DrawScope.applySemantics() {
        DrawModifierKt.setToggleableState(this, state)
        DrawModifierKt.setSemanticsKind(this, SemanticsKind.defaultKind())
        // Indeterminate passes false to ToggleValue.of and the other states pass true; a null
        // result leaves the toggle value unset.
        val emptyValue = ToggleValue.of(state != TriState.Indeterminate)
        if (emptyValue != null) {
            DrawModifierKt.setToggleValue(this, emptyValue)
        }
        DrawModifierKt.setToggleAction(this) { applyToggleableState(it) }
    }

    private fun DrawScope.applyToggleableState(state: ToggleValue): Boolean {
        // Returns false without clicking when the toggle value holds no value.
        val toggleableState = state.value ?: return false
        // The toggle goes through onClick, whose owner supplies the new state through updateState.
        onClick()
        return true
    }
}

package unnamed

import androidx.compose.runtime.MutableState

/** Makes this row's rule the selected one when invoked. */
class SelectItemAction(private val rule: Rule, private val selectedRuleState: MutableState<Rule?>) : () -> Unit {
    override fun invoke() {
        selectedRuleState.value = rule
    }
}

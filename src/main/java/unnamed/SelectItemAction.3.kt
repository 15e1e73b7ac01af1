/*
 * Binds one rule to a no-argument callback that stores it as the selected rule.
 */
package unnamed

import androidx.compose.runtime.MutableState

class SelectItemAction(private val rule: Rule, private val selectedRuleState: MutableState<Rule?>) : () -> Unit {
    fun selectItem() {
        setSelectedRule(selectedRuleState, rule)
    }

    override fun invoke() = selectItem()
}

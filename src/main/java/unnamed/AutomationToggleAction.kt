/*
 * Turns a rule's enable switch into a Boolean callback that hands the new state to the engine by
 * rule id.
 */
package unnamed

//Enable/disable toggle
class AutomationToggleAction(private val engine: AutomationEngine, private val rule: Rule) : (Boolean) -> Unit {
    fun apply(enabled: Boolean) {
        engine.setRuleEnabled(rule.id,enabled)
    }

    override fun invoke(enabled: Boolean) = apply(enabled)
}

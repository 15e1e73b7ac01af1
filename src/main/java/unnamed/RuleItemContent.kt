/*
 * Builds one rule card in a lazy list from the rule at the given index. Each render creates fresh
 * callbacks bound to that rule. Toggling goes to the engine. Previewing dry-runs the rule and
 * fills the problem and preview states. Running starts at once and passes along the snackbar host
 * and the message texts. The name action reports the rule's id, and selecting writes the rule into
 * the selected-rule state.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class RuleItemContent(
    private val rules: List<Rule>,
    private val engine: AutomationEngine,
    private val scope: CoroutineScope,
    private val doneFormat: String,
    private val failedFormat: String,
    private val emptyText: String,
    private val errorFormat: String,
    private val onEdit: (String, String?) -> Unit,
    private val runningRuleState: State<String?>,
    private val problemState: MutableState<PlanStatus?>,
    private val previewState: MutableState<Pair<Rule, RunLog>?>,
    private val host: SnackbarHostState,
    private val selectedRuleState: MutableState<Rule?>
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val rule = rules[index]
        // Running only when the running rule's id equals this rule's id; a null id matches no rule.
        val running = readTitleText(runningRuleState) == rule.id
        // Busy whenever any rule is running, even on rows that are not running.
        val busy = readTitleText(runningRuleState) != null
        val onToggle = AutomationToggleAction(engine, rule)
        val launchAutomation = LaunchAutomationAction(scope, engine, rule, problemState, previewState)
        val runAutomationStep = RunAutomationStepAction(rule, scope, engine, host, doneFormat, failedFormat, emptyText, errorFormat)
        val onReportName = ReportNameAction(onEdit, rule)
        val selectItem = SelectItemAction(rule, selectedRuleState)
        // For example, with rules a and b and a running, row a gets running true and busy true,
        // while row b gets running false and busy true.
        RuleCard(rule, running, busy, onToggle, launchAutomation, runAutomationStep, onReportName, selectItem)
    }
}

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
    private val arg1: String,
    private val arg2: String,
    private val arg3: String,
    private val arg4: String,
    private val onReport: (String, String?) -> Unit,
    private val titleState: State<String?>,
    private val problemState: MutableState<PlanStatus?>,
    private val previewState: MutableState<Pair<Rule, RunLog>?>,
    private val host: SnackbarHostState,
    private val selectedRuleState: MutableState<Rule?>
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // index must lie within rules; an out-of-range index throws.
        val rule = rules[index]
        // Active only when the title text equals this rule's id; a null title matches no rule.
        val active = readTitleText(titleState) == rule.id
        // Argument fields appear whenever any title is set, even on rows that are not active.
        val showArgs = readTitleText(titleState) != null
        // New action objects are built each time this row recomposes.
        val onToggle = AutomationToggleAction(engine, rule)
        val launchAutomation = LaunchAutomationAction(scope, engine, rule, problemState, previewState)
        val runAutomationStep = RunAutomationStepAction(rule, scope, engine, host, arg1, arg2, arg3, arg4)
        val onReportName = ReportNameAction(onReport, rule)
        val selectItem = SelectItemAction(rule, selectedRuleState)
        RuleCard(rule, active, showArgs, onToggle, launchAutomation, runAutomationStep, onReportName, selectItem)
    }
}

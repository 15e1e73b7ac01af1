/*
 * Previews one rule in a coroutine on the given scope and writes the outcome into two shared
 * states. The dry-run log always goes to the preview state, paired with its rule. The problem
 * state gets the evaluated status only when the log has no entries and that status is not OK;
 * otherwise it gets null.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dry-runs the rule; an empty result also looks up the rule's problem
class LaunchAutomationAction(private val scope: CoroutineScope, private val engine: AutomationEngine, private val rule: Rule, private val problemState: MutableState<PlanStatus?>, private val previewState: MutableState<Pair<Rule, RunLog>?>) : () -> Unit {
    fun launchAutomation() {
        scope.launch {
            val log = engine.run(rule, dryRun = true)
            val problem = if (log.entries.isEmpty()) {
                engine.evaluate(rule).status.takeIf { it != PlanStatus.OK }
            } else null
            setProblem(problemState, problem)
            setPreview(previewState, rule to log)
        }
    }

    override fun invoke() = launchAutomation()
}

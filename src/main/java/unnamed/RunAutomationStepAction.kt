/*
 * Packages everything runNow needs for one rule into a no-argument callback. A card can then start
 * an immediate run and hand runNow the scope, the engine, the snackbar host and the done, failed,
 * empty and error texts.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

class RunAutomationStepAction(private val rule: Rule, private val scope: CoroutineScope, private val engine: AutomationEngine, private val host: SnackbarHostState, private val doneFormat: String, private val failedFormat: String, private val emptyText: String, private val errorFormat: String) : () -> Unit {
    fun runAutomationStep() {
        runNow(scope, engine, host, doneFormat, failedFormat, emptyText, errorFormat, rule)
    }

    override fun invoke() = runAutomationStep()
}

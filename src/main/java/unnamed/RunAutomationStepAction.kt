package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

class RunAutomationStepAction(private val rule: Rule, private val scope: CoroutineScope, private val engine: AutomationEngine, private val host: SnackbarHostState, private val arg1: String, private val arg2: String, private val arg3: String, private val arg4: String) : () -> Unit {
    fun runAutomationStep() {
        // Hands all four string arguments through unchanged, with this row's rule last.
        runNow(scope, engine, host, arg1, arg2, arg3, arg4, rule)
    }

    override fun invoke() = runAutomationStep()
}

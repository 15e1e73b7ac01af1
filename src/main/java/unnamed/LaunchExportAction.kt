package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchExportAction(private val scope: CoroutineScope, private val engine: AutomationEngine, private val runLog: RunLog, private val snackbarHostState: SnackbarHostState, private val format: String) : () -> Unit {
    fun launchExport() {
        scope.launch {
            val result = engine.undo(runLog.id)
            // format receives reversed first, then leftAlone, both from undoing this run by its
            // id.
            snackbarHostState.showSnackbar(String.format(format, result.reversed, result.leftAlone))
        }
    }

    override fun invoke() = launchExport()
}

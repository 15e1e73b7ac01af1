package unnamed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchUndoAction(private val scope: CoroutineScope, private val engine: AutomationEngine, private val runLog: RunLog, private val snackbarHostState: SnackbarHostState, private val undoFormat: String) : () -> Unit {
    fun launchUndo() {
        scope.launch {
            val result = engine.undo(runLog.id)
            // undoFormat receives reversed first, then leftAlone, both from undoing this run by its
            // id.
            snackbarHostState.showSnackbar(String.format(undoFormat, result.reversed, result.leftAlone))
        }
    }

    override fun invoke() = launchUndo()
}

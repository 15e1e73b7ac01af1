/*
 * Builds one run-log row for a lazy list. It takes the log at the index, shapes the row from the
 * current log count and wires two callbacks. Opening writes that log into the shared selected-log
 * state. Undoing starts work on the given scope through the engine.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class LazyIndexedItemContent(private val rows: List<RunLog>, private val scope: CoroutineScope, private val engine: AutomationEngine, private val undoFormat: String, private val logsState: State<List<RunLog>>, private val selectedLogState: MutableState<RunLog?>, private val host: SnackbarHostState) {
    @Composable
    fun LazyItemScope.renderIndexedItem(index: Int) {
        val log = rows[index]
        // The shape is sized from the logs state, not from rows.size, so the row's position is
        // measured against whatever list that state holds.
        val shape = pillShape(index, readLogs(logsState).size)
        val onOpen = UpdateItemAction(log, selectedLogState)
        // Each row undoes its own log and reports through host using undoFormat.
        val onUndo = LaunchUndoAction(scope, engine, log, host, undoFormat)
        LogRow(log, shape, onOpen, onUndo)
    }
}

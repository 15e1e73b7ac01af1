/*
 * Binds one run log to a callback that stores it as the selected log.
 */
package unnamed

import androidx.compose.runtime.MutableState

class UpdateItemAction(private val log: RunLog, private val selectedLogState: MutableState<RunLog?>) : () -> Unit {
    fun updateItem() {
        setSelectedLog(selectedLogState, log)
    }

    override fun invoke() = updateItem()
}

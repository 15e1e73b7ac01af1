/*
 * Wraps the engine's log clearing as a no-argument callback.
 */
package unnamed

class ClearLogsAction(private val engine: AutomationEngine) : () -> Unit {
    fun invokeClearLogs() {
        engine.clearLogs()
    }

    override fun invoke() = invokeClearLogs()
}

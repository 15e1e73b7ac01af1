/*
 * Refreshes the model pack manager's gate when invoked without arguments.
 */
package unnamed

internal class PluginRefreshGateAction(private val manager: ModelPackManager) : () -> Unit {
    override fun invoke() {
        manager.refreshGate()
    }
}

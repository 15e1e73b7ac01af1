/*
 * Writes the inverse of the captured enabled flag for the plugin's action through
 * connectionMonitor.
 */
package unnamed

internal class PluginToggleAction(
    private val container: AppContainer,
    private val plugin: PluginDefinition,
    private val enabled: Boolean,
) : () -> Unit {
    override fun invoke() {
        container.connectionMonitor.setFeatureEnabled(plugin.action, !enabled)
    }
}

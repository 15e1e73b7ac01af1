/*
 * Draws one plugin row of a lazy list. It reads the plugin's enabled flag and the gate state, and
 * decides from them whether the row can be toggled. The row is a full-width pill surface, and
 * tapping it flips the setting through PluginToggleAction.
 */
package unnamed



import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class PluginListItemContent(
    private val plugins: List<PluginDefinition>,
    private val container: AppContainer,
    private val groupPlugins: List<PluginDefinition>,
    private val pluginStates: State<PluginStateSnapshot>,
    private val gateOpen: State<Boolean>,
) {
    @Composable
    fun ItemContent(scope: LazyItemScope, index: Int) {
        val plugin = plugins[index]

        val enabled = pluginStates.value.isEnabled(plugin.action)

        val isGateOpen = gateOpen.value

        // Gated only while the gate is closed and FeatureFlags reports the action enabled; with
        // the gate open, gated is false whatever the flag says.
        val gated = !isGateOpen && FeatureFlags.isEnabled(plugin.action)

        val toggleable = plugin.canToggle() && !gated

        val clickModifier = if (toggleable) {
            // Keyed on enabled so each recomposition after a toggle gets an action built from the
            // current value; a stale instance would keep writing the same inverted value.
            val onToggle = remember(container, plugin, enabled) {
                PluginToggleAction(container, plugin, enabled)
            }

            Modifier.clickable(onClick = onToggle)
        } else {
            Modifier
        }

        // The pill shape takes the plugin's index in groupPlugins, which is -1 when the plugin is
        // absent from that list.
        Surface(
            modifier = Modifier.fillMaxWidth().then(clickModifier),
            shape = pillShape(groupPlugins.indexOf(plugin), groupPlugins.size),
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            PluginSettingsContent(enabled, toggleable, container, plugin, gated).composeContent()
        }
    }
}

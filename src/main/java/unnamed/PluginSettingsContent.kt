/*
 * Draws one plugin's settings row: a weighted column holding a title, a detail line and a status
 * line, with an on/off switch beside it. The detail line picks the Pro message first, then the
 * definition's detail when toggling is allowed, otherwise the runtime status message. Flipping the
 * switch writes the new state through the connection monitor under the definition's action. When
 * toggling is not allowed, the switch is both disabled and given no change handler, so taps cannot
 * reach the monitor.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class PluginSettingsContent(
	private val checked: Boolean,
	private val toggleEnabled: Boolean,
	private val container: AppContainer,
	private val definition: PluginDefinition,
	private val includedInPro: Boolean,
) {
	@Composable
	fun composeContent() {
		Row(
			modifier =
				Modifier
					.padding(
						PluginScreenDefaults.SettingsSpacing.horizontalPadding(),
					),
			horizontalArrangement = Arrangement.spacedBy(PluginScreenDefaults.SettingsSpacing.horizontalSpacing()),
			verticalAlignment = Alignment.CenterVertically,
		) {
			// Weight 1 lets the text column fill whatever width the switch leaves over.
			Column(
				modifier = Modifier.weight(1f),
				verticalArrangement = Arrangement.spacedBy(PluginScreenDefaults.SettingsSpacing.verticalSpacing()),
			) {
				Text(
					text = definition.title,
					style = MaterialTheme.typography.titleMedium,
				)
				Text(
					text =
						when {
							includedInPro -> "AI features are part of Fylo Pro. Your downloaded models and private indexes stay on this device while Pro is inactive."

							toggleEnabled -> definition.detail

							else -> definition.runtimeStatus.message
						},
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodyMedium,
				)
				Text(
					text =
						if (includedInPro) {
							"Included with Fylo Pro"
						} else {
							describeDefinition(
								definition,
							)
						},
					color =
						if (toggleEnabled) {
							MaterialTheme.colorScheme.primary
						} else {
							MaterialTheme.colorScheme.error
						},
					style = MaterialTheme.typography.labelSmall,
				)
			}
			Switch(
				checked = checked,
				onCheckedChange = container.takeIf { toggleEnabled }?.let { c ->
					{ enabled: Boolean ->
						c.connectionMonitor
							.setFeatureEnabled(
								definition.action,
								enabled,
							)
					}
				},
				enabled = toggleEnabled,
			)
		}
	}
}

/** The status line under a plugin's settings row: what switching it on does, or why it cannot. */
internal fun describeDefinition(definition: PluginDefinition): String = when {
	!definition.isSupported -> "Not available on this device"
	// Support is checked first: a definition that has a slot but is unsupported still reads "Not
	// available on this device".
	definition.slot != null -> "Replaces ${definition.slot.defaultHandlerName} while on"
	else -> "Opens from Tools once installed"
}

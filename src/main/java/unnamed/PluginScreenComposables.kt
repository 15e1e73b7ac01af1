/*
 * Keeps the fixed pieces of the plugin screens as composable lambdas: titles, back and settings
 * icons, a progress bar, a plugin badge and button contents. Each lambda is built once in a
 * private property of the singleton, and its getter returns that same instance on every call, so
 * callers get a stable object they can pass into slots. The receiver type tells where a lambda
 * fits: LazyItemScope ones serve as lazy list items, RowScope ones as row content such as a button
 * body, and the rest take no receiver.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ManageSearch
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

object PluginScreenComposables {

    private val pluginsTitle: @Composable () -> Unit = {
        Text(text = "Plugins", style = MaterialTheme.typography.titleLarge)
    }

    private val pluginSettingsTitle: @Composable () -> Unit = {
        Text(text = "Plugin settings", style = MaterialTheme.typography.titleLarge)
    }

    /**
     * Item-scoped, so it can be passed straight to a lazy list item; it only renders
     * ConfigurationNotice.
     */
    private val listItemPlaceholder: @Composable LazyItemScope.() -> Unit = {
        ConfigurationNotice()
    }

    /**
     * Has the same icon and description as backButtonIcon and backIconAlternate, but it is a
     * separate lambda object, so the three are not equal by reference.
     */
    private val backIconPrimary: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    private val pluginSettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "Plugin settings"
        )
    }

    /**
     * Shows a full-width LinearProgressIndicator with no progress value, which Material3 draws as
     * indeterminate; nothing here adds spacing.
     */
    private val spacerBox: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    private val backButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Makes a 64 dp square that centres the Extension icon, tinted with the theme's primary
     * colour; the null description marks the icon as decorative for accessibility.
     */
    private val pluginCardLayout: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(Dp(64f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Extension,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    private val backIconAlternate: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Follows the Material icon-then-label button layout: an 18 dp icon, a gap of
     * ButtonDefaults.IconSpacing, then the label.
     */
    private val aiIndexingDialogContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ManageSearch,
            contentDescription = null,
            modifier = Modifier.size(Dp(18f))
        )
        Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))

        Text("Turn on AI file indexing")
    }

    /**
     * Emits nothing, for slots that require content but should stay blank.
     */
    private val emptyPlaceholder: @Composable () -> Unit = {}

    /**
     * Has no Spacer; the leading space in the label string is the only gap after the icon.
     */
    private val recheckRequirementsContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null
        )
        Text(" Recheck device requirements")
    }

    fun getPluginsTitle(): @Composable () -> Unit = pluginsTitle

    fun getPluginSettingsTitle(): @Composable () -> Unit = pluginSettingsTitle

    fun getListItemPlaceholder(): @Composable LazyItemScope.() -> Unit = listItemPlaceholder

    fun getBackIconPrimary(): @Composable () -> Unit = backIconPrimary

    fun getPluginSettingsIcon(): @Composable () -> Unit = pluginSettingsIcon

    fun getSpacerBox(): @Composable LazyItemScope.() -> Unit = spacerBox

    fun getBackButtonIcon(): @Composable () -> Unit = backButtonIcon

    fun getPluginCardLayout(): @Composable () -> Unit = pluginCardLayout

    fun getBackIconAlternate(): @Composable () -> Unit = backIconAlternate

    fun getAiIndexingDialogContent(): @Composable RowScope.() -> Unit = aiIndexingDialogContent

    fun getEmptyPlaceholder(): @Composable () -> Unit = emptyPlaceholder

    fun getRecheckRequirementsContent(): @Composable RowScope.() -> Unit = recheckRequirementsContent
}

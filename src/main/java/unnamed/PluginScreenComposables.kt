package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

object PluginScreenComposables {

    /**
     * Each lambda is built once and stored, so its getter returns the same instance on every call
     * instead of a new lambda.
     */
    private val pluginsTitle: @Composable () -> Unit = {
        Text(text = "Plugins", style = MaterialThemeTokens.typography.titleStyle())
    }

    private val pluginSettingsTitle: @Composable () -> Unit = {
        Text(text = "Plugin settings", style = MaterialThemeTokens.typography.titleStyle())
    }

    private val listItemPlaceholder: @Composable ListItemScope.() -> Unit = {
        ConfigurationNotice()
    }

    /**
     * This lambda and the two other back-arrow lambdas below draw the same icon but are separate
     * instances, so identity comparisons between them fail.
     */
    private val backIconPrimary: @Composable () -> Unit = {
        Icon2(
            imageVector = NavigationIcons.backArrow,
            contentDescription = "Back"
        )
    }

    private val pluginSettingsIcon: @Composable () -> Unit = {
        Icon2(
            imageVector = DefaultIcons.settings,
            contentDescription = "Plugin settings"
        )
    }

    private val spacerBox: @Composable ListItemScope.() -> Unit = {
        LinearIndicator(
            modifier = Modifier.fillMax(),
        )
    }

    private val backButtonIcon: @Composable () -> Unit = {
        Icon2(
            imageVector = NavigationIcons.backArrow,
            contentDescription = "Back"
        )
    }

    private val pluginCardLayout: @Composable () -> Unit = {
        Box(
            modifier = Modifier.sized(Dp(64f)),
            contentAlignment = Alignment.e()
        ) {
            // The description is null, so screen readers skip this glyph.
            Icon2(
                imageVector = DefaultIcons.pluginGlyph,
                contentDescription = null,
                tint = MaterialThemeTokens.colorScheme.iconTint()
            )
        }
    }

    private val backIconAlternate: @Composable () -> Unit = {
        Icon2(
            imageVector = NavigationIcons.backArrow,
            contentDescription = "Back"
        )
    }

    /**
     * The icon is fixed at 18dp and is followed by a gap before the label; its null description
     * leaves the text as the only spoken label.
     */
    private val aiIndexingDialogContent: @Composable RowContentScope.() -> Unit = {
        Icon2(
            imageVector = DefaultIcons.indexing,
            contentDescription = null,
            modifier = Modifier.sized(Dp(18f))
        )
        Gap(modifier = Modifier.sized(RowSpacing.iconGap()))

        Text("Turn on AI file indexing")
    }

    /**
     * Renders nothing, for slots that require content but should stay blank.
     */
    private val emptyPlaceholder: @Composable () -> Unit = {}

    /**
     * There is no gap here, so the leading space in the text keeps the label off the icon.
     */
    private val recheckRequirementsContent: @Composable RowContentScope.() -> Unit = {
        Icon2(
            imageVector = DefaultIcons.recheck,
            contentDescription = null
        )
        Text(" Recheck device requirements")
    }

    fun getPluginsTitle(): @Composable () -> Unit = pluginsTitle

    fun getPluginSettingsTitle(): @Composable () -> Unit = pluginSettingsTitle

    fun getListItemPlaceholder(): @Composable ListItemScope.() -> Unit = listItemPlaceholder

    fun getBackIconPrimary(): @Composable () -> Unit = backIconPrimary

    fun getPluginSettingsIcon(): @Composable () -> Unit = pluginSettingsIcon

    fun getSpacerBox(): @Composable ListItemScope.() -> Unit = spacerBox

    fun getBackButtonIcon(): @Composable () -> Unit = backButtonIcon

    fun getPluginCardLayout(): @Composable () -> Unit = pluginCardLayout

    fun getBackIconAlternate(): @Composable () -> Unit = backIconAlternate

    fun getAiIndexingDialogContent(): @Composable RowContentScope.() -> Unit = aiIndexingDialogContent

    fun getEmptyPlaceholder(): @Composable () -> Unit = emptyPlaceholder

    fun getRecheckRequirementsContent(): @Composable RowContentScope.() -> Unit = recheckRequirementsContent
}

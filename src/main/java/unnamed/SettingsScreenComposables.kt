/*
 * Holds composable lambdas that each draw one piece of the settings screen, such as a title, a
 * label, a divider, an icon or a line of text. Callers pass them as slot content to other
 * composables. The lambdas typed RowScope.() -> Unit can only be invoked inside a Row-scoped slot,
 * while the plain ones fit any () -> Unit slot. Every text comes from stringResource with a
 * ResourceIds entry, so it follows the current locale and configuration.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Composable lambdas of the settings screen, created once and shared between recompositions.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
object SettingsScreenComposables {
    /**
     * Uses the emphasized large title style of the current MaterialTheme, so the look follows the
     * theme's typography.
     */
    val settingsTitle: @Composable () -> Unit = {
        Text(stringResource(ResourceIds.resCo), style = MaterialTheme.typography.titleLargeEmphasized)
    }

    /**
     * The arrow's content description is the literal "Back" rather than a string resource.
     */
    val backLabel: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }

    /**
     * The icon, the spacer and the text are emitted in this order, so swapping these calls changes
     * the order of the children.
     */
    val headerCard: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Info, null, Modifier.size(18.dp))
        Spacer(Modifier.width(NotebookSpacing.small))
        Text(stringResource(ResourceIds.resen), overflow = TextOverflow.Ellipsis, maxLines = 1)
    }

    /**
     * Horizontal padding comes from NotebookSpacing.smallSpacing() and vertical padding is a fixed
     * 3.dp. The text uses the small label style.
     */
    val sectionTitle: @Composable () -> Unit = {
        Text(
            stringResource(ResourceIds.resM3),
            Modifier.padding(horizontal = NotebookSpacing.smallSpacing(), vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Draws the divider with HorizontalDivider's default thickness and color.
     */
    val divider: @Composable () -> Unit = { HorizontalDivider() }

    /**
     * Like the other RowScope text lambdas here, it shows one resource string in the default style
     * and adds no Row-only modifiers.
     */
    val itemText: @Composable RowScope.() -> Unit = { Text(stringResource(ResourceIds.resCn)) }

    val itemSubtitle: @Composable RowScope.() -> Unit = { Text(stringResource(ResourceIds.resnn)) }

    val itemLabel: @Composable RowScope.() -> Unit = { Text(stringResource(ResourceIds.resb)) }

    /**
     * Unlike the neighbouring RowScope items, this and itemHint take no receiver, so they can fill
     * slots typed () -> Unit.
     */
    val itemDescription: @Composable () -> Unit = { Text(stringResource(ResourceIds.respn)) }

    val itemHint: @Composable () -> Unit = { Text(stringResource(ResourceIds.reson)) }

    val itemCaption: @Composable RowScope.() -> Unit = { Text(stringResource(ResourceIds.reswj)) }

    val itemNote: @Composable RowScope.() -> Unit = { Text(stringResource(ResourceIds.resxj)) }

    /**
     * The null content description marks the check mark as decorative for accessibility services.
     * The icon is tinted with the theme's primary color.
     */
    val iconButton: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, null, tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * Uses the emphasized small headline style, which is larger than the sectionTitle label.
     */
    val defaultLabel: @Composable () -> Unit = {
        Text(stringResource(ResourceIds.resAj), style = MaterialTheme.typography.headlineSmallEmphasized)
    }

    val warningText: @Composable RowScope.() -> Unit = { Text(stringResource(ResourceIds.resTm)) }

    /**
     * The up arrow's description comes from ResourceIds.resj, so screen readers announce a
     * localized label. Together with trailingIcon it forms an up/down pair.
     */
    val actionIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowUp, stringResource(ResourceIds.resj))
    }

    /**
     * Down arrow whose localized description comes from ResourceIds.resi.
     */
    val trailingIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, stringResource(ResourceIds.resi))
    }

    /**
     * leadingIcon and primaryIcon draw the same icon and description as actionIcon. secondaryIcon
     * and trailingIconAlt match trailingIcon.
     */
    val leadingIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowUp, stringResource(ResourceIds.resj))
    }

    val secondaryIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, stringResource(ResourceIds.resi))
    }

    val primaryIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowUp, stringResource(ResourceIds.resj))
    }

    val trailingIconAlt: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, stringResource(ResourceIds.resi))
    }
}

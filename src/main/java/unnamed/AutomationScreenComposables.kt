/*
 * Holds ready-made composable lambdas used as slot content on the automation screen:
 * icon-and-label rows, plain labels, a title, a back icon, a list item and a notice banner. Each
 * lambda is created once as a property of the object and gets its text through stringResource with
 * ResourceIds, so the text is resolved during composition in the current configuration. Lambdas
 * with a RowScope receiver can only be invoked from Row-scoped slots such as button content, and
 * leadingBar only from a lazy list item. The file-level opt-in covers the expressive typography
 * used by titleText.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Composable content shared by the automation screen. */
object AutomationScreenComposables {
    /**
     * The icon is decorative, with a null description, because the label after it states the
     * action; the start padding from Spacing.compactSpacing separates the two within the caller's
     * Row.
     */
    val leadingIcon: @Composable RowScope.() -> Unit = {
        val iconGroup = Icons.Filled.AutoMode
        Icon(
            imageVector = iconGroup,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(ResourceIds.confirmLabel),
            modifier = Modifier
                .padding(start = Spacing.compactSpacing()),
        )
    }
    /**
     * Same 18.dp icon-then-label layout as leadingIcon, with the Visibility icon and optionLabel.
     */
    val rowIconText: @Composable RowScope.() -> Unit = {
        val iconGroup = Icons.Filled.Visibility
        Icon(
            imageVector = iconGroup,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(ResourceIds.optionLabel),
            modifier = Modifier
                .padding(start = Spacing.compactSpacing()),
        )
    }
    /**
     * Same layout again, pairing the Edit icon with alternativeOptionLabel.
     */
    val chipIcon: @Composable RowScope.() -> Unit = {
        val iconGroup = Icons.Filled.Edit
        Icon(
            imageVector = iconGroup,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(ResourceIds.alternativeOptionLabel),
            modifier = Modifier
                .padding(start = Spacing.compactSpacing()),
        )
    }
    /**
     * Shows the same confirmLabel text as leadingIcon, but without the icon.
     */
    val primaryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.confirmLabel))
    }
    val header: @Composable () -> Unit = {
        Text(text = stringResource(ResourceIds.dialogTitle))
    }
    /**
     * Typography is read from MaterialTheme during composition, so the style follows whichever
     * theme wraps the caller.
     */
    val titleText: @Composable () -> Unit = {
        val typography = MaterialTheme.typography
        Text(
            text = stringResource(ResourceIds.automationTitle),
            style = typography.titleLargeEmphasized,
        )
    }
    val buttonText: @Composable () -> Unit = { Text(text = stringResource(ResourceIds.actionLabel)) }
    val actionIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Add, contentDescription = null) }
    /**
     * Undo icon plus iconButtonLabel; the AutoMirrored variant flips the arrow in right-to-left
     * layouts.
     */
    val trailingIcon: @Composable RowScope.() -> Unit = {
        val iconGroup = Icons.AutoMirrored.Filled.Undo
        Icon(
            imageVector = iconGroup,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = stringResource(ResourceIds.iconButtonLabel),
            modifier = Modifier
                .padding(start = Spacing.compactSpacing()),
        )
    }
    /**
     * Unlike the other icons, this one has no visible label, so its contentDescription gives
     * screen readers the navigation text.
     */
    val iconOnly: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(ResourceIds.navigationIconDescription),
        )
    }
    /**
     * Delegates to IntroPlain; the LazyItemScope receiver means it can only be emitted as a lazy
     * list item.
     */
    val leadingBar: @Composable LazyItemScope.() -> Unit = {
        IntroPlain()
    }
    val secondaryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.dismissLabel))
    }
    val footerText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.declineLabel))
    }
    /**
     * Notice banner with the icon on the left and the title and body stacked on the right,
     * centered vertically against each other and separated by Spacing.itemSpacing.
     */
    val rowPair: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(Spacing.contentPadding()),
            horizontalArrangement = Arrangement.spacedBy(Spacing.itemSpacing()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative and tinted with onSecondaryContainer rather than the default
            // content color.
            Icon(
                imageVector = Icons.Filled.WorkspacePremium,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            // Keeps the title above the body with a compact gap, both aligned to the start edge.
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.compactSpacing()),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(ResourceIds.noticeTitle),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(ResourceIds.noticeText),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    /**
     * Text-only slot showing buttonLabel.
     */
    val subtitleText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.buttonLabel))
    }
    /**
     * Despite the name, this draws no icon, only the acceptLabel text.
     */
    val footerIcon: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(ResourceIds.acceptLabel))
    }
}

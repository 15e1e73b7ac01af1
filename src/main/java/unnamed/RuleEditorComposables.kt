/*
 * Holds ready-made composable lambdas that a screen passes into slots such as button content,
 * dialog actions, icons and placeholders. Each one shows a Text, an Icon or a small Row, with
 * strings read from SC through stringResource. Because stringResource runs during composition,
 * each label is looked up again when the lambda recomposes, not when the object is created. The
 * object keeps no state, and the lambdas can be called in any order.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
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

/** Composable lambdas shared by the rule editor screen. */
object RuleEditorComposables {
    /**
     * The RowScope receiver means this can only be called where a RowScope is in scope, such as a
     * Material3 Button content slot.
     */
    val buttonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(SC.buttonLabel))
    }

    /**
     * Shows the same SC.dismissLabel string as dialogDismissText.
     */
    val dismissButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(SC.dismissLabel))
    }

    /**
     * Shows SC.buttonLabel, as buttonText and dialogConfirmText do, so changing that resource
     * changes all three.
     */
    val ruleText: @Composable RowScope.() -> Unit = {
        Text(stringResource(SC.buttonLabel))
    }

    val secondaryButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(SC.secondaryButtonLabel))
    }

    val dialogDismissText: @Composable RowScope.() -> Unit = {
        Text(stringResource(SC.dismissLabel))
    }

    /**
     * A null contentDescription makes accessibility services skip this icon; iconButton draws the
     * same icon.
     */
    val iconOnly: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.AutoMode, contentDescription = null)
    }

    val itemTitleText: @Composable () -> Unit = {
        Text(stringResource(SC.itemTitle))
    }

    val plainText: @Composable () -> Unit = {
        Text(stringResource(SC.fieldLabel))
    }

    /**
     * The AutoMirrored back arrow is flipped in right-to-left layouts, and its description is read
     * aloud by screen readers.
     */
    val iconLabel: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(SC.navigationDescription))
    }

    /**
     * Spacing.medium sets both the outer padding and the gap between icon and text.
     */
    val hintRow: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(Spacing.medium), horizontalArrangement = Arrangement.spacedBy(Spacing.medium), verticalAlignment = Alignment.l) {
            // The icon and the text both take MaterialTheme.colorScheme.I, so they follow the
            // theme together.
            Icon(imageVector = Icons.Filled.AutoMode, contentDescription = null, tint = MaterialTheme.colorScheme.I)
            Text(stringResource(SC.hintLabel), color = MaterialTheme.colorScheme.I, style = MaterialTheme.typography.e)
        }
    }

    val iconButton: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.AutoMode, contentDescription = null)
    }

    val subtitle: @Composable () -> Unit = {
        Text(stringResource(SC.messageLabel), Modifier.padding(Spacing.medium), style = MaterialTheme.typography.g)
    }

    /**
     * The start padding separates the text from the Add icon inside the caller's row.
     */
    val iconTextRow: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
        Text(stringResource(SC.iconButtonLabel), modifier = Modifier.padding(start = Spacing.small))
    }

    val placeholder: @Composable () -> Unit = {
        Text(stringResource(SC.fieldPlaceholder))
    }

    /**
     * Unlike iconOnly, this AutoMode icon carries a description, so screen readers announce it.
     */
    val iconTitle: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.AutoMode, contentDescription = stringResource(SC.actionLabel))
    }

    val secondaryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Delete, contentDescription = stringResource(SC.secondaryIconDescription))
    }

    val dialogConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(SC.buttonLabel))
    }

    val iconAction: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null)
    }

    val header: @Composable () -> Unit = {
        Text(stringResource(SC.headerLabel))
    }

    val actionText: @Composable () -> Unit = {
        Text(stringResource(SC.actionLabel))
    }

    /**
     * Uses SC.confirmLabel, whereas dialogConfirmText uses SC.buttonLabel.
     */
    val confirmButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(SC.confirmLabel))
    }

    val floatingButtonText: @Composable () -> Unit = {
        Text(stringResource(SC.floatingButtonLabel))
    }

    val itemSubtitleText: @Composable () -> Unit = {
        Text(stringResource(SC.itemSubtitle))
    }
}

/*
 * Shows the actions for a multi-item selection as a rounded, elevated Surface holding an
 * AppBarRow. Each action goes through addSelectionItem, which registers it both as an icon button
 * for the row and as an entry for the row's overflow menu. The order of those calls fixes the
 * order of the actions. Three actions are optional: whether each one exists is fixed on the first
 * composition. Their clicks go through rememberUpdatedState holders, so they run whichever
 * callback was passed most recently.
 */
package unnamed

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DriveFileMove
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.AppBarRow
import androidx.compose.material3.AppBarRowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Toolbar with the actions for the current selection. Every action supplies
 * both an icon button and a menu entry to the action row.
 *
 * The optional action (labelled [optionalLabel]), the pin action and the batch
 * rename action are only added when their callbacks were non-null on the first
 * composition.
 */
@Composable
public fun SelectionToolbar(
    onCopy: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onCompress: () -> Unit,
    onTag: () -> Unit,
    onLock: () -> Unit,
    onSelectAll: () -> Unit,
    modifier: Modifier = Modifier,
    onBatchRename: (() -> Unit)? = null,
    onOptional: (() -> Unit)? = null,
    optionalLabel: String = "Pin to top",
    onPin: (() -> Unit)? = null,
) {
    // The conditional items below call these holders instead of the parameters, so a click runs
    // the latest lambda passed in. If a callback later becomes null, its action stays on screen
    // but the ?.invoke makes the click do nothing.
    val curOnOptional by rememberUpdatedState(onOptional)
    val curOnPin by rememberUpdatedState(onPin)
    val curOnBatchRename by rememberUpdatedState(onBatchRename)
    val toolbarSelectedLabel = stringResource(R.string.si_btn_labels_selected)
    // Which conditional actions exist is decided once and kept across recompositions.
    val hasOptional = remember { onOptional != null }
    // The reverse also holds: if onPin is null on the first composition and non-null later, the
    // Shield action never appears.
    val hasPin = remember { onPin != null }
    val hasBatchRename = remember { onBatchRename != null }

    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        AppBarRow(
            overflowIndicator = { menuState ->
                IconButton(onClick = { if (menuState.isShowing) menuState.dismiss() else menuState.show() }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = null)
                }
            },
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            addSelectionItem(Icons.Rounded.ContentCopy, "Copy", onCopy)
            addSelectionItem(Icons.AutoMirrored.Rounded.DriveFileMove, "Move", onMove)
            addSelectionItem(Icons.Rounded.Delete, "Delete", onDelete)
            addSelectionItem(Icons.Rounded.Share, "Share", onShare)
            addSelectionItem(Icons.Rounded.FolderZip, "Compress", onCompress)
            if (hasOptional) {
                // The optional action always uses the PushPin icon, whatever optionalLabel the
                // caller passes; the label defaults to "Pin to top".
                addSelectionItem(Icons.Rounded.PushPin, optionalLabel) { curOnOptional?.invoke() }
            }
            addSelectionItem(Icons.Rounded.Lock, "Lock", onLock)
            if (hasPin) {
                // The onPin action shows the Shield icon with the string resource read above as
                // its label and content description.
                addSelectionItem(Icons.Rounded.Shield, toolbarSelectedLabel) { curOnPin?.invoke() }
            }
            if (hasBatchRename) {
                addSelectionItem(Icons.Rounded.DriveFileRenameOutline, "Batch rename") { curOnBatchRename?.invoke() }
            }
            addSelectionItem(Icons.AutoMirrored.Rounded.Label, "Tag", onTag)
            addSelectionItem(Icons.Rounded.SelectAll, "Select all", onSelectAll)
        }
    }
}

/**
 * Registers an action as an icon button and as a menu entry; the menu entry
 * dismisses the menu before running [onClick].
 */
private fun AppBarRowScope.addSelectionItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // The row receives the raw onClick for the icon button, so a button press leaves the menu
    // state alone. Only the menu entry wraps onClick so that it dismisses the menu first.
    customItem(
        appbarContent = {
            IconButton(onClick = onClick) {
                // The icon-only button carries the label as its accessible name. The menu entry's
                // icon passes null instead, because the entry's text already shows the label.
                Icon(icon, contentDescription = label)
            }
        },
        menuContent = { menuState ->
            DropdownMenuItem(
                onClick = { menuState.dismiss(); onClick() },
                text = { Text(text = label) },
                leadingIcon = { Icon(icon, contentDescription = null) },
            )
        },
    )
}

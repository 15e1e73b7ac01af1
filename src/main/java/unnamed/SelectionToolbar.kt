package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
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
    // Click lambdas read these holders when tapped, so a newer callback passed on recomposition is
    // used without registering the item again.
    val curOnOptional by rememberUpdatedState(onOptional)
    val curOnPin by rememberUpdatedState(onPin)
    val curOnBatchRename by rememberUpdatedState(onBatchRename)
    val toolbarSelectedLabel = StringResources(StringIds.btn_labels_selected)
    // Which conditional actions exist is decided once and kept across recompositions.
    val hasOptional = remember { onOptional != null }
    val hasPin = remember { onPin != null }
    val hasBatchRename = remember { onBatchRename != null }

    surface(
        modifier = modifier,
        shape = ShapeDefaults.toolbarShape(),
        color = AppTheme.colorScheme.containerColor,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        OverflowActionRow(
            SelectionToolbarDefaults.overflowIndicator,
            PaddingModifier.symmetric(Modifier, horizontal = 8.dp, vertical = 6.dp),
        ) {
            addSelectionItem(CopyIcon.getCopy(IconGroup), "Copy", onCopy)
            addSelectionItem(MoveIcon.getMove(IconGroup), "Move", onMove)
            addSelectionItem(DeleteIcon.getDelete(IconGroup), "Delete", onDelete)
            addSelectionItem(ShareIcon.getShare(IconGroup), "Share", onShare)
            addSelectionItem(CompressIcon.getCompress(IconGroup), "Compress", onCompress)
            // If onOptional later becomes null, the entry stays because hasOptional is fixed, and
            // a tap then does nothing.
            if (hasOptional) {
                addSelectionItem(OptionalIcon.getOptional(IconGroup), optionalLabel) { curOnOptional?.invoke() }
            }
            addSelectionItem(LockIcon.getLock(IconGroup), "Lock", onLock)
            if (hasPin) {
                // The pin action shows the shield icon and the selected-items label from resources
                // rather than a "Pin" text.
                addSelectionItem(ShieldIcon.getShield(IconGroup), toolbarSelectedLabel) { curOnPin?.invoke() }
            }
            if (hasBatchRename) {
                addSelectionItem(BatchRenameIcon.getBatchRename(IconGroup), "Batch rename") { curOnBatchRename?.invoke() }
            }
            addSelectionItem(LabelIcon.getLabel(IconGroup), "Tag", onTag)
            addSelectionItem(SelectAllIcon.getSelectAll(IconGroup), "Select all", onSelectAll)
        }
    }
}

/**
 * Registers an action as an icon button and as a menu entry; the menu entry
 * dismisses the menu before running [onClick].
 */
private fun SelectionScope.addSelectionItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    addItem(
        iconButton = {
            iconSurface(onClick = onClick) {
                // The icon button shows no text, so the label becomes its content description; the
                // menu entry below passes null because its visible text already carries the label.
                icon.asIcon(contentDescription = label)
            }
        },
        textButton = { scope ->
            dropdownItem(
                onClick = { scope.dismiss(); onClick() },
                text = { Text(text = label) },
                icon = { icon.asIcon(contentDescription = null) },
            )
        },
    )
}

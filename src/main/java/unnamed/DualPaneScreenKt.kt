/*
 * Compose pieces and plain helper functions for a two-pane file browser screen that is driven by a
 * DualPaneViewModel. DualPaneTopBarActions sends refresh, orientation and hidden-file toggles
 * straight to the view model and hosts an overflow menu. PaneFileRow draws one entry with its
 * selection state and, outside selection mode, acts as a drag-and-drop source. PaneSelectionBar
 * shows the selected count beside delete, archive, copy and move buttons. The helpers write to
 * MutableState holders owned by the caller and report messages through showToast with a
 * CoroutineScope and a SnackbarHostState; several pass null to a pending-file setter before
 * navigating, launching or selecting.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Square size given to each of the four buttons in PaneSelectionBar.
 */
val ActionSize: Dp = 40.dp

/**
 * Width of the drag-handle box at the end of PaneFileRow, which is shown only outside selection
 * mode.
 */
val DragHandleWidth: Dp = 28.dp

/**
 * Minimum height of that drag-handle box, so the handle keeps this height even when the row
 * content is shorter.
 */
val ActionHeight: Dp = 48.dp

/**
 * Forwards the text to showToast unchanged; showNavigationError does the same.
 */
fun showSnackbar(scope: CoroutineScope, snackbarHost: SnackbarHostState, text: String) {
    showToast(scope, snackbarHost, text)
}

/**
 * Passes null to setSelectedFile before invoking the callback. The callback receives whatever
 * tool.icon(file) returns, typed as Any?, so the receiver must handle that type.
 */
fun dispatchFileAction(callback: (Any?) -> Unit, tool: EntryTool, file: FileEntry, selectedFile: MutableState<FileEntry?>) {
    setSelectedFile(selectedFile, null)
    callback(tool.icon(file))
}

fun resolveSelectedTint(color: State<Color>): Color =
    color.value

/**
 * Drops directories, clears the target pane's selection when the index is valid, then either
 * reports that nothing was selected or stores the paths. For example, sources of one folder and
 * two files give the two file paths, while sources of only folders give an empty list and the
 * message.
 */
fun reportPendingNames(
    sources: List<FileEntry>,
    targetIndex: Int,
    pane: DualPaneViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    onPending: MutableState<List<String>>
) {
    // Only plain files are collected; folders are skipped.
    val paths = sources.filter { !it.isDirectory }.map { it.path }
    // Any negative targetIndex skips clearing a pane selection, but the path handling below still
    // runs.
    if (targetIndex >= 0) {
        pane.clearPaneSelection(targetIndex)
    }
    // When the list is empty, onPending is left untouched and only the message is shown.
    if (paths.isEmpty()) {
        showToast(scope, snackbarHost, context.getString(R.string.no_files_selected))
    } else {
        setPathList(onPending, paths)
    }
}

/**
 * Passes null to setPendingIndexedFile first, then the also block calls FileUris.open, so the
 * holder is reset before the launch. The function returns the result of that setter.
 */
fun openFile(context: Context, pendingFileToLaunch: FileEntry, reportFile: MutableState<Pair<Int, FileEntry>?>) = setPendingIndexedFile(reportFile, null)
						.also { FileUris.open(context, pendingFileToLaunch) }

/**
 * Passes true to setFlag. This is the onClick of the overflow button in DualPaneTopBarActions,
 * whose DropdownMenu reads the same holder through isFlagSet.
 */
fun closeSelection(activeFile: MutableState<Boolean>) = setFlag(activeFile, true)

fun resolveBorderColor(color: State<Color>): Color = color.value

/**
 * The pane is selected before the menu is shown, so menu actions that read the current pane see
 * paneIndex.
 */
fun openPaneMenu(pane: DualPaneViewModel, paneIndex: Int, menuVisible: MutableState<Boolean>) {
    pane.selectPane(paneIndex)
    setPaneMenuVisible(menuVisible, true)
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DualPaneTopBarActions(
    pane: DualPaneViewModel,
    uiState: State<*>,
    menuExpanded: MutableState<Boolean>,
    onToolSelected: (Any?) -> Unit,
    rowScope: RowScope
) {
    // The view model's methods are passed as references, so each tap calls the view model
    // directly.
    IconButton(onClick = pane::refresh, shapes = IconButtonDefaults.shapes()) {
        Icon(Icons.Default.Refresh, contentDescription = null)
    }
    IconButton(onClick = pane::toggleOrientation, shapes = IconButtonDefaults.shapes()) {
        OrientationToggleIcon(uiState)
    }
    IconButton(onClick = pane::toggleHiddenFiles, shapes = IconButtonDefaults.shapes()) {
        HiddenFilesToggleIcon(uiState)
    }
    // The Box keeps the DropdownMenu anchored to the overflow button.
    Box {
        IconButton(onClick = { closeSelection(menuExpanded) }, shapes = IconButtonDefaults.shapes()) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        // The menu reads its open state from menuExpanded and is closed through dismissMenu. The
        // same holder goes to DualPaneOverflowMenuItems so the items can close the menu too.
        DropdownMenu(
            expanded = isFlagSet(menuExpanded),
            onDismissRequest = { dismissMenu(menuExpanded) }
        ) {
            DualPaneOverflowMenuItems(pane, uiState, onToolSelected, menuExpanded, this)
        }
    }
}

fun dispatchSize(callback: (Float) -> Unit, v: Float) = callback(v)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PaneFileRow(
    file: FileEntry,
    isSelected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val category = if (file.isDirectory) FileCategory.FOLDER else file.category
    // The row is recorded into this layer so it can be drawn as the drag preview.
    val graphicsLayer = rememberGraphicsLayer()
    // The background changes with isSelected. In selection mode the drag source is replaced by a
    // plain Modifier, so no drag can start while items are being picked.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Companion.d())
            .drawWithContent { recordRowLayer(graphicsLayer, this) }
            .then(
                if (selectionMode) {
                    Modifier
                } else {
                    // The drag preview replays the layer recorded by drawWithContent, and
                    // transferData builds the payload from the file and the touch offset.
                    Modifier.dragAndDropSource(
                        drawDragDecoration = { drawDragPreview(graphicsLayer, this) },
                        transferData = { offset -> fileTransferData(file, offset) }
                    )
                }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clicks and long clicks are taken only on this weighted inner row, so the drag handle at
        // the end does not trigger them.
        Row(
            modifier = Modifier
                .weight(1f)
                .combinedClickable(onLongClick = onLongClick, onClick = onClick)
                .padding(
                    start = NotebookSpacing.medium,
                    top = NotebookSpacing.extraSmall + NotebookSpacing.small,
                    bottom = NotebookSpacing.extraSmall + NotebookSpacing.small
                ),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center
            ) {
                // A selected row shows a check on a primary-colored tile instead of the file icon.
                if (isSelected) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Selected",
                        modifier = Modifier.size(17.dp),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    FileIcon(file, LocalContext.current, Modifier.fillMaxSize(), 17.dp)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = file.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PathBadge(file.path)
                    // The size is appended only for directories with a positive size. A folder
                    // with size 2048 shows the details, then " · ", then SizeFormatter's text for
                    // 2048; files and zero-size folders show only fileDetails.
                    Text(
                        text = if (file.isDirectory && file.size > 0L) {
                            fileDetails(file) + " \u00b7 " + SizeFormatter.format(file.size)
                        } else {
                            fileDetails(file)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        // The handle is hidden under the same condition that removes the drag source, so it
        // appears only when dragging is possible.
        if (!selectionMode) {
            Box(
                modifier = Modifier
                    .width(DragHandleWidth)
                    .heightIn(min = ActionHeight),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.DragIndicator,
                    contentDescription = stringResource(R.string.drag_handle),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Clears the pending entry before asking the view model to open file.path in the target pane. Any
 * error message from navigatePane is shown through showNavigationError.
 */
fun openRecentItem(
    pane: DualPaneViewModel,
    targetIndex: Int,
    file: FileEntry,
    reportFile: MutableState<Pair<Int, FileEntry>?>,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState
) {
    setPendingNavigation(reportFile, null)
    pane.navigatePane(targetIndex, file.path) { message -> showNavigationError(scope, snackbarHost, message) }
}

fun showNavigationError(scope: CoroutineScope, snackbarHost: SnackbarHostState, text: String) {
    showToast(scope, snackbarHost, text)
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PaneSelectionBar(
    count: Int,
    onCopy: () -> Unit,
    onMove: () -> Unit,
    onArchive: () -> Unit,
    onDelete: () -> Unit
) {
    // Delete sits at the start, the count takes the middle, and archive, copy and move follow at
    // the end, with a small spacer between copy and move.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = NotebookSpacing.small, vertical = NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onDelete, shapes = IconButtonDefaults.shapes(), modifier = Modifier.size(ActionSize)) {
            Icon(Icons.Default.Delete, contentDescription = null)
        }
        // The weight of 1f lets the count take all leftover width, which pushes the remaining
        // buttons to the row's end.
        Text(
            text = count.toString(),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = NotebookSpacing.small),
            color = MaterialTheme.colorScheme.primary,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall
        )
        IconButton(onClick = onArchive, shapes = IconButtonDefaults.shapes(), modifier = Modifier.size(ActionSize)) {
            Icon(Icons.Default.Archive, contentDescription = null)
        }
        FilledTonalIconButton(onClick = onCopy, shapes = IconButtonDefaults.shapes(), modifier = Modifier.size(ActionSize)) {
            Icon(Icons.Default.ContentCopy, contentDescription = null)
        }
        Spacer(Modifier.width(NotebookSpacing.small))
        FilledTonalIconButton(onClick = onMove, shapes = IconButtonDefaults.shapes(), modifier = Modifier.size(ActionSize)) {
            Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = null)
        }
    }
}

/**
 * Passes null to setPendingIndexedFile, the same reset that openFile and selectItem perform first.
 */
fun clearSelection(reportFile: MutableState<Pair<Int, FileEntry>?>) = setPendingIndexedFile(reportFile, null)

/**
 * Invokes the callback with the given index and false.
 */
fun runWithFalseFlag(callback: (Int, Boolean) -> Unit, index: Int) = callback(index, false)

/**
 * Resets reportFile to null, then stores the index and file pair in activeFile. Because of this
 * order, the pending holder is already cleared when the active one changes.
 */
fun selectItem(
    index: Int,
    file: FileEntry,
    reportFile: MutableState<Pair<Int, FileEntry>?>,
    activeFile: MutableState<Pair<Int, FileEntry>?>
) = run {
    setPendingIndexedFile(reportFile, null)
    setActiveIndexedFile(activeFile, (index to file))
}

/*
 * Builds the user interface for one pane of a two-pane file browser, along with small helpers that
 * write to dialog, menu and selection state held in MutableState objects. PaneContent picks its
 * pane from DualPaneState by index and draws a header and a body. The body shows a loading, error,
 * empty or entry-list view. Any pointer event inside the pane makes it the active pane in
 * DualPaneViewModel, and plain text dropped on it goes to onPaste. Pasted paths go through
 * filterFolderPaths before reaching an entry-list state, and divider drags turn pixel deltas into
 * a change in the split fraction.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elmedor.fylofilemanager.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * Sizes shared by the tab strip and the pane buttons. TabStripHeight is only a minimum height for
 * PaneTabTitle rows, so a row can grow taller.
 */
val TabStripHeight = 40.dp
val TabCloseButtonSize = 32.dp
val PaneButtonSize = 40.dp
val PaneIconSize = 20.dp
val PaneSmallButtonSize = 28.dp
val PaneLargeButtonSize = 48.dp
val PaneSmallIconSize = 16.dp

fun setPathText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * Clears pane 0 and then pane 1, so both panes lose their selection whichever one is active.
 */
fun clearSelection(viewModel: DualPaneViewModel) {
    viewModel.clearSelection(0)
    viewModel.clearSelection(1)
}

fun clearPendingItem(state: MutableState<FileItem?>) {
    state.value = null
}

/**
 * Shows the snackbar in a new coroutine so the caller does not wait while showSnackbar is
 * suspended. The returned Job can cancel the message.
 */
fun toast(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String): Job {
    return scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PaneTabTitle(
    isSelected: Boolean,
    path: String,
    onClose: (Int) -> Unit,
    tabIndex: Int,
) {
    // A selected tab uses the smaller end padding because the close button after the title fills
    // that space.
    Row(
        modifier = Modifier
            .heightIn(min = TabStripHeight)
            .padding(
                start = NotebookSpacing.medium,
                end = if (isSelected) NotebookSpacing.small else NotebookSpacing.medium,
            ),
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The home route maps to the home label. Any other path shows its last name segment. A
        // path such as "/" has a blank name, so it also falls back to the home label.
        val title = if (path == PANE_HOME_ROUTE) {
            stringResource(R.string.tab_home)
        } else {
            File(path).name.ifBlank { stringResource(R.string.tab_home) }
        }
        // The title is capped at 96dp on one line, and anything longer ends in an ellipsis.
        Text(
            text = title,
            modifier = Modifier.widthIn(max = 96.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only the selected tab gets a close button. Its click calls closeTab with onClose and
        // this tab's index.
        if (isSelected) {
            IconButton(
                onClick = { closeTab(onClose, tabIndex) },
                shapes = IconButtonDefaults.shapes(),
                modifier = Modifier.size(TabCloseButtonSize),
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}

fun clearPendingName(state: MutableState<FileItem?>) {
    state.value = null
}

fun clearPaneSelection(state: MutableState<FileItem?>) {
    state.value = null
}

@Composable
fun PaneContent(
    index: Int,
    state: DualPaneState,
    viewModel: DualPaneViewModel,
    onRename: (FileItem) -> Unit,
    onPaste: (Int, String) -> Unit,
    onOpen: (Int, FileItem) -> Unit,
    onSelectAll: (Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The index chooses this pane's state from state.panes. isActive is true only when this index
    // equals activePane.
    val paneState = state.panes[index]
    // Stays true while a drag hovers over the pane. It is reset on drop, exit and end, so the
    // highlight cannot stay on after the drag ends.
    val isDropTarget = remember { mutableStateOf(false) }
    val isActive = state.activePane == index
    val showPathDialog = remember { mutableStateOf(false) }
    // The dialog stays open while showPathDialog is true. Confirming passes the typed path and
    // this flag to openPanePath. Dismiss and cancel each hand the flag to their own helper.
    if (showPathDialog.value) {
        PathInputDialog(
            paneState.path,
            { path -> openPanePath(viewModel, index, showPathDialog, path) },
            { dismissPathDialog(showPathDialog) },
            { cancelPathDialog(showPathDialog) },
            Modifier,
            false,
        )
    }
    // Accepts a path dropped as plain text and hands it to onPaste for this pane
    val dropTarget = remember(index) {
        // Remembered with index as the key, so the target object is only rebuilt when the pane
        // index changes.
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The highlight is cleared before any early return, so it turns off even when the
                // drop is refused.
                isDropTarget.value = false
                // Returns false, leaving the drop unhandled, when the drop carries no clip data,
                // no items, or a first item without text. Only the first item is read.
                val clipData = event.toAndroidDragEvent().clipData ?: return false
                if (clipData.itemCount == 0) return false
                val text = clipData.getItemAt(0).text ?: return false
                onPaste(index, text.toString())
                return true
            }

            override fun onEntered(event: DragAndDropEvent) {
                isDropTarget.value = true
            }

            override fun onExited(event: DragAndDropEvent) {
                isDropTarget.value = false
            }

            override fun onEnded(event: DragAndDropEvent) {
                isDropTarget.value = false
            }
        }
    }
    // While a drag hovers, the fill becomes the primary color at 35% alpha. Otherwise it is the
    // normal container color, and both changes animate.
    val paneFillColor = animateColorAsState(
        targetValue = if (isDropTarget.value) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
        } else {
            MaterialTheme.colorScheme.surfaceContainer
        },
        animationSpec = NotebookMotion.colorSpec(),
        label = "paneFill",
    )
    // The accent is transparent only when the pane is neither active nor a drop target. Either
    // condition shows the secondary color.
    val paneAccentColor = animateColorAsState(
        targetValue = if (!isActive && !isDropTarget.value) {
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.secondary
        },
        animationSpec = NotebookMotion.colorSpec(),
        label = "paneAccent",
    )
    Column(
        modifier = modifier
            .background(paneFillColor.value)
            .pointerInput(index) {
                // Listening in the Initial pass sees every pointer event before the child views
                // do, without consuming it. Taps still reach the entries, and the pane becomes
                // active on any touch, move or release. Using index as the key restarts the loop
                // when the index changes.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        viewModel.setActivePane(index)
                    }
                }
            }
            .dragAndDropTarget(
                shouldStartDragAndDrop = ::isPlainTextMime,
                target = dropTarget,
            ),
    ) {
        // The header is drawn in a stronger container color for the active pane.
        val headerColor = if (isActive) {
            MaterialTheme.colorScheme.surfaceContainerHighest
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        }
        Surface(color = headerColor) {
            PaneHeader(paneAccentColor, paneState, viewModel, index, onSelectAll, isActive, showPathDialog)
        }
        // Checks run in order: loading first, then error, then empty, then the list. An error
        // hides the entries even if some are still loaded.
        if (paneState.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                BusyIndicator(
                    contentDescription = stringResource(id = R.string.loading_folder),
                )
            }
        } else if (paneState.error != null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(
                    title = stringResource(id = R.string.error_title),
                    message = paneState.error,
                )
            }
        } else if (paneState.entries.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                EmptyState(
                    title = stringResource(id = R.string.empty_folder_title),
                    message = stringResource(id = R.string.empty_folder_message),
                )
            }
        } else {
            // Pulling to refresh calls refreshPane for this pane. The last argument is the
            // negation of isSelectionMode, so it changes with selection mode.
            PullRefreshContainer(
                paneState.isRefreshing,
                { refreshPane(viewModel, index) },
                Modifier.fillMaxSize(),
                !paneState.isSelectionMode,
            ) {
                PaneEntries(paneState, viewModel, index, onRename, onOpen)
            }
        }
    }
}

/**
 * Closes the item menu first, then stores the item as the pending file.
 */
fun setPendingFile(item: FileItem, menuState: MutableState<FileItem?>, pendingFile: MutableState<FileItem?>) {
    menuState.value = null
    pendingFile.value = item
}

@Composable
fun ConfirmActionButton(
    viewModel: DualPaneViewModel,
    scope: CoroutineScope,
    actions: FileOperations,
    index: Int,
    name: String,
    dialogState: MutableState<FileItem?>,
    snackbarHostState: SnackbarHostState,
    pendingState: MutableState<FileItem?>,
) {
    // OK hands every argument to confirmPendingAction, which receives both the dialog state and
    // the pending state.
    TextButton(
        onClick = {
            confirmPendingAction(index, name, dialogState, viewModel, actions, scope, snackbarHostState, pendingState)
        },
    ) {
        Text(stringResource(android.R.string.ok))
    }
}

@Composable
fun PaneSlot(
    viewModel: DualPaneViewModel,
    onRename: (FileItem) -> Unit,
    onPaste: (Int, String) -> Unit,
    onOpen: (Int, FileItem) -> Unit,
    onSelectAll: (Int, Boolean) -> Unit,
    state: State<DualPaneState>,
    index: Int,
    modifier: Modifier,
) {
    // State is read at this point, so PaneSlot recomposes when DualPaneState changes and
    // PaneContent gets the new value.
    PaneContent(index, state.value, viewModel, onRename, onPaste, onOpen, onSelectAll, modifier)
}

fun clearPendingFile(state: MutableState<FileItem?>) {
    state.value = null
}

fun showPaneMenu(state: MutableState<Boolean>) {
    state.value = true
}

fun handlePastedPaths(
    paths: List<String>,
    context: Context,
    index: Int,
    viewModel: DualPaneViewModel,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    entryList: MutableState<List<String>?>,
) {
    // If no paths pass the filter, a snackbar appears and entryList is left as it was.
    val folderPaths = filterFolderPaths(paths)
    if (folderPaths.isEmpty()) {
        toast(scope, snackbarHostState, context.getString(R.string.no_valid_paths))
    } else {
        // A negative index leaves the active pane unchanged, but the paths are still stored.
        if (index >= 0) {
            viewModel.setActivePane(index)
        }
        entryList.value = folderPaths
    }
}

fun clearEntryList(state: MutableState<List<String>?>) {
    state.value = null
}

fun passThroughInt(state: Int): Int {
    return state
}

/**
 * Closes the menu and stores one list holding the item's path.
 */
fun setEntryListFromItem(item: FileItem, menuState: MutableState<FileItem?>, entryList: MutableState<List<String>?>) {
    menuState.value = null
    entryList.value = listOf(item.path)
}

fun applySplitDrag(
    viewModel: DualPaneViewModel,
    isVertical: Boolean,
    height: Float,
    width: Float,
    state: State<DualPaneState>,
    delta: Float,
) {
    // The pixel delta is divided by the width in horizontal mode and by the height in vertical
    // mode, then added to the current fraction. For example, width 1000, fraction 0.5 and delta 50
    // give 0.55. A zero size makes the result infinite or NaN, and that value is passed as is to
    // setSplitFraction.
    viewModel.setSplitFraction(state.value.splitFraction + delta / if (!isVertical) width else height)
}

/*
 * Holds helpers and composables for a two-pane file browser, including icon sizes, icon and
 * action-label choice by file category, and thin readers and setters over Compose state. Copy and
 * move requests go through transferToPane. It checks the destination against the view model's
 * current folder for the target pane, records that pane's id in transferTarget, and hands a single
 * path to TransferManager. DualPaneLayout reads DualPaneState on each composition to size two
 * panes from splitRatio around a draggable divider, and it overlays an animated bottom bar. The
 * bookmark, share and move actions first clear the pending-entry state, then do their work.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale

/**
 * Fixed dp sizes shared by list rows, title rows, toolbars, menus and dual-pane entries.
 */
val FileListIconSize = 40.dp

val FileTitleIconSize = 32.dp

val TopBarLeadingIconSize = 40.dp

val ToolbarIconSize = 20.dp

val FileThumbnailFallbackSize = 28.dp

val MenuLeadingIconSize = 48.dp

val DualPaneEntryIconSize = 16.dp

/**
 * VIDEO and AUDIO share the Movie icon, and any category not listed here, PDF included, falls back
 * to the generic description icon.
 */
fun fileIcon(entry: FileItem): ImageVector = when (entry.category) {
    FileCategory.IMAGE -> Unnamed.Image
    FileCategory.VIDEO -> Unnamed.Movie
    FileCategory.AUDIO -> Unnamed.Movie
    FileCategory.APK -> Unnamed.PackageIcon
    FileCategory.ARCHIVE -> Unnamed.Inventory2
    else -> AltIcons.Description
}

// Passes a valid index on as selected; negative indices are ignored.
fun notifySelected(index: Int, onSelect: (Int, Boolean) -> Unit) {
    if (index >= 0) {
        onSelect(index, true)
    }
}

// Hands the path to the transfer manager with the given pane's folder as destination.
fun transferToPane(
    viewModel: DualPaneViewModel,
    transferManager: TransferManager,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    transferTarget: MutableState<Int>,
    pane: Int,
    path: String,
    move: Boolean,
) {
    // A transfer into the folder the pane already shows is refused with a snackbar message before
    // any state changes, so transferTarget keeps its old value.
    if (viewModel.isCurrentFolder(pane, path)) {
        showToast(scope, snackbarHostState, "Already in this folder")
        return
    }
    // If the pane has no current path, the call returns without a message and without recording a
    // target.
    val destination = viewModel.currentPath(pane) ?: return
    // The target pane's id is stored before the transfer starts, so it is already in place when
    // TransferManager begins work.
    setIntState(transferTarget, viewModel.paneId(pane))
    transferManager.transfer(listOf(path), destination, move)
}

/**
 * Checks run in order and the first match wins, so "setup.APK" gives "Inspect APK" whatever its
 * category is. A name with no dot yields an empty extension and skips the APK check.
 */
fun openActionLabel(container: AppContainer, entry: FileItem): String {
    val ext = entry.name.substringAfterLast('.', "")
    return when {
        ext.equals("apk", true) -> "Inspect APK"
        container.commentManager.isSupported(entry.name) -> "Preview & extract"
        SqliteInspector.isSupported(entry.name) -> "Open in database viewer"
        entry.category == FileCategory.IMAGE -> "View image"
        entry.category == FileCategory.VIDEO -> "Play video"
        entry.category == FileCategory.AUDIO -> "Play audio"
        entry.category == FileCategory.PDF -> "Open PDF"
        else -> "Open"
    }
}

@Composable
fun ActionButtons(
    viewModel: DualPaneViewModel,
    scope: CoroutineScope,
    transferManager: TransferManager,
    pane: Int,
    path: String,
    dialogVisible: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    transferTarget: MutableState<Int>,
) {
    // Confirm passes every argument on to createFolderEntry, while cancel needs only the dialog
    // flag.
    Row {
        TextButton(
            onClick = { createFolderEntry(pane, path, dialogVisible, viewModel, transferManager, scope, snackbarHostState, transferTarget) },
            content = DualPaneButtonLabels.confirmLabel,
        )
        TextButton(
            onClick = { clearPendingMove(dialogVisible) },
            content = DualPaneButtonLabels.cancelLabel,
        )
    }
}

fun toggleBookmark(
    scope: CoroutineScope,
    bookmarked: Boolean,
    pendingEntry: MutableState<Pair<Int, FileItem>?>,
    container: AppContainer,
    entry: FileItem,
    snackbarHostState: SnackbarHostState,
) {
    // The pending entry is cleared before the coroutine launches. The snackbar text comes from the
    // bookmarked value passed in, which is the state before the toggle: true shows "Bookmark
    // removed". The snackbar does not wait for the launched block to finish.
    setPendingIndexedFile(pendingEntry, null)
    scope.launch(block = toggleBookmarkBlock(container, entry))
    showToast(scope, snackbarHostState, if (bookmarked) "Bookmark removed" else "Bookmarked")
}

fun isFlagSet(state: MutableState<Boolean>): Boolean = state.value

// Shares a single file through the chooser; failures are ignored.
fun shareEntry(context: Context, entry: FileItem) {
    // runCatching drops any exception, for example FileProvider rejecting a path outside its
    // configured roots or no activity handling the chooser, so a failed share does nothing
    // visible.
    kotlin.runCatching {
        // The authority is the package name plus ".fileprovider", and it has to match a
        // FileProvider declared for the app or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(entry.path))
        val intent = Intent("android.intent.action.SEND").apply {
            setType(entry.mimeType ?: "*/*")
            putExtra("android.intent.extra.STREAM", uri)
            addFlags(1)
        }
        context.startActivity(Intent.createChooser(intent, "Share"))
    }
}

/**
 * Clearing the pending entry first means the selection UI closes even when the share fails
 * silently.
 */
fun clearSelectionAndShare(context: Context, entry: FileItem, pendingEntry: MutableState<Pair<Int, FileItem>?>) {
    setPendingIndexedFile(pendingEntry, null)
    shareEntry(context, entry)
}

// Records the drawn content into the graphics layer, then draws that layer.
fun recordContentLayer(graphicsLayer: GraphicsLayer, drawScope: ContentDrawScope) {
    with(drawScope) {
        // The pane background is drawn into the layer's recording here, and recording by itself
        // puts nothing on screen.
        graphicsLayer.record { drawPaneBackground(drawScope, this) }
    }
    // Drawing the layer is what shows the recorded content. Without this call the area would stay
    // blank.
    drawScope.drawLayer(graphicsLayer)
}

fun setFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Absolute path of the external storage directory, or null when it can't be read.
@Suppress("DEPRECATION")
fun getExternalStoragePath(): String? =
    kotlin.runCatching { Environment.getExternalStorageDirectory()?.absolutePath }.getOrNull()

fun moveEntryByPath(
    pane: Int,
    entry: FileItem,
    pendingEntry: MutableState<Pair<Int, FileItem>?>,
    viewModel: DualPaneViewModel,
    transferManager: TransferManager,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    transferTarget: MutableState<Int>,
) {
    // Moves the entry's own path into the given pane's folder, with move fixed to true.
    setPendingIndexedFile(pendingEntry, null)
    transferToPane(viewModel, transferManager, scope, snackbarHostState, transferTarget, pane, entry.path, true)
}

// Lays out both panes side by side or stacked, with the divider between them
// and the bottom bar sliding in over the panes.
@Composable
fun BoxWithConstraintsScope.DualPaneLayout(
    viewModel: DualPaneViewModel,
    scope: CoroutineScope,
    transferManager: TransferManager,
    paneState: State<DualPaneState>,
    showBottomBar: Boolean,
    pendingPath: MutableState<Pair<Int, String>?>,
    pendingSelection: MutableState<Pair<Int, FileItem>?>,
    snackbarHostState: SnackbarHostState,
    transferTarget: MutableState<Int>,
    onOpenEntry: (FileItem) -> Unit,
    selectedIndex: Int,
    context: Context,
    inputText: MutableState<String>,
    filterText: MutableState<String>,
    statusText: MutableState<String>,
    titleText: MutableState<String>,
    pathText: MutableState<String>,
) {
    // Coercing to at least 1 keeps the pixel extent handed to the divider drag handler positive
    // even under zero constraints: a maxWidth of 0 becomes 1f.
    val maxWidthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val maxHeightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)
    val onRequestPath: (Int, String) -> Unit = { pane, path -> setPendingPath(pendingPath, pane, path) }
    val onSelectEntry: (Int, FileItem) -> Unit = { pane, entry -> setPendingSelection(pendingSelection, pane, entry) }
    val onNavigate: (Int, Boolean) -> Unit = { pane, move ->
        navigateToFolder(viewModel, transferManager, scope, snackbarHostState, transferTarget, pane, move)
    }
    // The layout counts as wide from 600dp. The effect is keyed on isWide, so it restarts only
    // when the width crosses that threshold, running the block that onWidthClassChanged returned.
    val isWide = maxWidth >= 600.dp
    LaunchedEffect(isWide, onWidthClassChanged(viewModel, isWide))
    // VERTICAL orientation places the panes side by side in a Row. Any other orientation stacks
    // them in a Column.
    val isVertical = getPaneState(paneState).orientation == SplitOrientation.VERTICAL
    val pane: @Composable (Int, Modifier) -> Unit = { index, modifier ->
        DualPaneSection(index, viewModel, onOpenEntry, onRequestPath, onSelectEntry, onNavigate, modifier)
    }
    // Each pane fills the cross axis, and its share of the main axis comes from the weight.
    val paneModifier = if (isVertical) Modifier.fillMaxHeight() else Modifier.fillMaxWidth()
    // Drag deltas go to scrollPaneToOffset together with the orientation and the clamped extents,
    // so the same callback serves both layouts.
    val onDividerDrag: (Float) -> Unit = { delta ->
        scrollPaneToOffset(viewModel, isVertical, maxWidthPx, maxHeightPx, paneState, delta)
    }
    if (isVertical) {
        Row(Modifier.fillMaxSize()) {
            // Pane 0 gets splitRatio and pane 1 gets the rest of the space left after the divider.
            // With 0.3 the split is 0.3 to 0.7. Compose requires weights above zero, so splitRatio
            // must stay strictly between 0 and 1.
            pane(0, Modifier.weight(getPaneState(paneState).splitRatio).then(paneModifier))
            // The divider's second callback differs by layout: the Row uses applyHalfAlpha and the
            // Column uses applyHalfSplit.
            DividerHandle(true, onDividerDrag, { applyHalfAlpha(viewModel) })
            pane(1, Modifier.weight(1.0f - getPaneState(paneState).splitRatio).then(paneModifier))
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            pane(0, Modifier.weight(getPaneState(paneState).splitRatio).then(paneModifier))
            DividerHandle(false, onDividerDrag, { applyHalfSplit(viewModel) })
            pane(1, Modifier.weight(1.0f - getPaneState(paneState).splitRatio).then(paneModifier))
        }
    }
    // The bar is declared after the panes and aligned to the bottom centre of the constraints box,
    // so it draws over them while it slides and fades in or out.
    AnimatedVisibility(
        visible = showBottomBar,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = PaneDimens.bottomPadding),
        enter = slideInVertically(PaneMotion.offsetSpec(), ::passThroughIndex) + fadeIn(PaneMotion.alphaSpec()),
        exit = slideOutVertically(PaneMotion.offsetSpec(), ::passThroughInt) + fadeOut(PaneMotion.alphaSpec()),
    ) {
        // The AnimatedVisibility scope is passed on as the last argument.
        PaneContent(
            selectedIndex, onNavigate, context, scope, viewModel, paneState, inputText,
            filterText, snackbarHostState, statusText, titleText, pathText, this,
        )
    }
}

fun getPaneState(paneState: State<DualPaneState>): DualPaneState = paneState.value

fun readTitle(state: MutableState<String>): String = state.value

@Composable
fun EntryTitleRow(
    entry: FileItem,
    viewModel: DualPaneViewModel,
    pane: Int,
    newName: MutableState<String>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    renameTarget: MutableState<Pair<Int, FileItem>?>,
) {
    // Renaming needs a non-blank name that differs from the current one.
    val canRename = !readPath(newName).isBlank() && readPath(newName) != entry.name
    // On click, the rename goes to renameItemAt along with renameTarget, which that call receives
    // unchanged.
    TextButton(
        onClick = { renameItemAt(viewModel, pane, entry, newName, scope, snackbarHostState, renameTarget) },
        enabled = canRename,
        content = DualPaneButtonLabels.renameLabel,
    )
}

@Composable
fun BottomSheetContent(
    onDismiss: () -> Unit,
    viewModel: DualPaneViewModel,
    paneState: State<DualPaneState>,
    sheetVisible: MutableState<Boolean>,
    onOpenPath: (Int) -> Unit,
) {
    PaneSurface {
        DualPaneContent(onDismiss, viewModel, paneState, sheetVisible, onOpenPath)
    }
}

fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Refreshes the pane's listing first, then resets that same pane's selection.
 */
fun refreshAndClearSelection(viewModel: DualPaneViewModel, pane: Int) {
    viewModel.refresh(pane)
    viewModel.resetSelection(pane)
}

@Composable
fun RenameDismissButton(renameTarget: MutableState<Pair<Int, FileItem>?>) {
    // Closing passes the rename target state to dismissDialog.
    TextButton(
        onClick = { dismissDialog(renameTarget) },
        content = DualPaneButtonLabels.dismissLabel,
    )
}

fun readPendingPair(state: MutableState<Pair<Int, String>?>): Pair<Int, String>? = state.value

/**
 * Selects every entry in the given pane through the view model.
 */
fun selectItem(viewModel: DualPaneViewModel, pane: Int) {
    viewModel.selectAll(pane)
}

/**
 * Clears every selection in the given pane through the view model.
 */
fun deselectItem(viewModel: DualPaneViewModel, pane: Int) {
    viewModel.deselectAll(pane)
}

fun readPath(state: MutableState<String>): String = state.value

/*
 * Helpers and composables for a two-pane file browser screen. Most functions are one-line setters,
 * getters or forwards over caller-owned Compose MutableState holders and a DualPaneViewModel, so
 * the state lives with the caller and these functions only read or replace it. PaneContent takes
 * the selected entries of one tab and wires each selection-toolbar action to a helper.
 * PaneHeaderWrapper shows either a selection bar or a title row with back, menu and reload
 * buttons, depending on whether the tab has a selection. Several handlers clear a pending or
 * request state before acting on it, for example confirmPendingItem and openRequestedPath.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import java.io.File

@Composable
fun PaneContent(
    index: Int,
    onFocusChanged: (Int, Boolean) -> Unit,
    context: Context,
    scope: CoroutineScope,
    model: DualPaneViewModel,
    paneState: State<PaneState>,
    pathDialog: MutableState<Boolean>,
    properties: MutableState<Pair<List<FileItem>, String>?>,
    snackbarHostState: SnackbarHostState,
    copyTarget: MutableState<Boolean>,
    moveTarget: MutableState<Boolean>,
    toolPaths: MutableState<List<String>?>,
) {
    // getOrNull gives null for a negative or too-large index instead of throwing, so state may be
    // null here and every callback below has to accept a null tab.
    val state = paneState.getPaneState().tabs.getOrNull(index)
    // Selection is matched by path and the result keeps the order of tab.entries; selected paths
    // with no matching entry are dropped, and a null tab gives an empty list.
    val entries = state?.let { tab -> tab.entries.filter { tab.selection.contains(it.path) } } ?: emptyList()

    // key(index) ties the toolbar's composition to this index, so a different index gets fresh
    // remembered state instead of reusing the old one.
    key(index) {
        // The positional lambdas are matched to the toolbar's parameters by order, and they
        // capture the entries and state of this composition.
        PaneSelectionToolbar(
            { releaseFocus(index, onFocusChanged) },
            { togglePaneFocus(index, onFocusChanged) },
            { showDialog(pathDialog) },
            { shareSelected(context, entries) },
            { updateFileSelection(entries, state, properties) },
            { copySelected(entries, context, index, model, scope, snackbarHostState, copyTarget) },
            { moveSelected(entries, index, model, context, scope, snackbarHostState, moveTarget) },
            { toggleSelectAll(index, model) },
            // File tools are only offered when every selected entry is a regular file.
            onFileTools = if (entries.isNotEmpty() && entries.all { it.type == FileType.FILE }) {
                { openFileTools(entries, index, model, toolPaths) }
            } else {
                // isNotEmpty is needed because all() is true on an empty list; with two files and
                // one folder selected, all() fails and null is passed as well.
                null
            },
        )
    }
}

fun setInputText(state: MutableState<String>, value: String) {
    // Plain state setter; any composable reading this state recomposes with the new text.
    state.value = value
}

@Composable
fun SnackbarHostContent(hostState: SnackbarHostState) {
    SnackbarHost(hostState = hostState)
}

fun setPathRequest(state: MutableState<Pair<Int, String>?>, value: Pair<Int, String>?) {
    state.value = value
}

fun updateFileSelection(
    entries: List<FileItem>,
    state: PaneTabState?,
    properties: MutableState<Pair<List<FileItem>, String>?>,
) {
    // The properties target is set only when there is a selection and a resolved tab; otherwise
    // the previous value stays, it is not reset to null.
    if (entries.isNotEmpty() && state != null) {
        // The pair holds the selected entries and the tab's activeTitle.
        setPropertiesTarget(properties, entries to state.activeTitle)
    }
}

fun getSelectedPaneIndex(state: MutableState<Int>): Int {
    return state.value
}

// Marks the dual pane screen as shown while the effect is active.
fun markDualPaneVisible(app: AppContainer, visible: Boolean, scope: DisposableEffectScope): DisposableEffectResult {
    // The flag takes whatever value is passed, but disposal below always resets it to false.
    app.dualPaneSession.isVisible.value = visible
    // The returned result must be the value of the enclosing DisposableEffect block for the reset
    // to run when the effect leaves composition.
    return scope.onDispose { app.dualPaneSession.isVisible.value = false }
}

fun openFileTools(
    entries: List<FileItem>,
    index: Int,
    model: DualPaneViewModel,
    toolPaths: MutableState<List<String>?>,
) {
    // Paths are collected from the passed list, so clearing the model's selection next does not
    // change what is published.
    val paths = entries.map { it.path }
    // A negative index skips the model call, but the tool paths are still set.
    if (index >= 0) {
        model.clearSelection(index)
    }
    setToolPaths(toolPaths, paths)
}

fun fileItemKey(item: FileItem): Any {
    // The path is the identity, so two items with equal paths produce equal keys.
    return item.path
}

fun setSelectedPaneIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun reloadPane(model: DualPaneViewModel, index: Int) {
    // invalidate is called before refresh, both on the same index; the header's reload button uses
    // this.
    model.invalidate(index)
    model.refresh(index)
}

fun addPaneTab(model: DualPaneViewModel, index: Int) {
    model.addTab(index)
}

@Composable
fun PaneHeaderWrapper(
    paneState: State<PaneState>,
    tab: PaneTabState,
    model: DualPaneViewModel,
    index: Int,
    onFocusChanged: (Int, Boolean) -> Unit,
    isActive: Boolean,
    menuState: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().d { handlePaneFocus(paneState, it) }) {
        PaneTabStrip(
            tab,
            { selectPaneTab(model, index, it) },
            { closeTab(model, index, it) },
            { addPaneTab(model, index) },
        )
        // While the tab has a selection, the selection bar takes the place of the whole title row
        // and shows tab.selection.size.
        if (tab.hasSelection) {
            PaneSelectionBar(
                tab.selection.size,
                { exitSelectionMode(onFocusChanged, index) },
                { activatePane(onFocusChanged, index) },
                { selectAllInPane(model, index) },
                { clearPaneSelection(model, index) },
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.paneHorizontalPadding, vertical = Dimens.paneVerticalPadding),
                horizontalArrangement = Arrangement.spacedBy(Dimens.paneHorizontalPadding),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton({ navigateUp(model, index) }, IconButtonDefaults.shapes()) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The storage root, or a path without a usable name, shows the root title.
                    val title = if (tab.activeTitle == rootPath()) {
                        stringResource(R.string.pane_root_title)
                    } else {
                        // File.name is the last path segment, so "/storage/emulated/0/Download"
                        // shows "Download" while "/" gives an empty name and falls back to the
                        // root title.
                        val name = File(tab.activeTitle).name
                        if (name.isBlank()) stringResource(R.string.pane_root_title) else name
                    }
                    Text(
                        title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Both count strings are formatted with tab.entries.size, the full entry count
                    // and not the selection.
                    val countText = if (isActive) {
                        stringResource(R.string.pane_item_count_active, tab.entries.size)
                    } else {
                        stringResource(R.string.pane_item_count, tab.entries.size)
                    }
                    val countStyle = MaterialTheme.typography.labelSmall
                    // The active pane uses onSurfaceVariant for the count and an inactive pane
                    // uses primary.
                    val countColor = if (isActive) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                    Text(
                        countText,
                        color = countColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = countStyle,
                    )
                }
                // Menu and reload are only reachable in the title row, not while the selection bar
                // is shown.
                IconButton({ openPaneMenu(model, index, menuState) }, IconButtonDefaults.shapes()) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                IconButton({ reloadPane(model, index) }, IconButtonDefaults.shapes()) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
        }
    }
}

fun getPendingItem(state: MutableState<Pair<Int, FileItem>?>): Pair<Int, FileItem>? {
    return state.value
}

fun extensionKey(item: FileItem): String {
    // Delegates to FileClassifier using the full path, not the display name.
    return FileClassifier.extensionOf(item.path)
}

fun createViewModel(app: AppContainer, path: String): DualPaneViewModel {
    // Each call builds a new instance from the container's repositories with path as the starting
    // location, so the caller must hold on to the result to keep its state.
    return DualPaneViewModel(
        app.fileRepository,
        app.settingsRepository,
        app.storageRepository,
        app.transferManager,
        app.favoritesRepository,
        path,
    )
}

fun selectPaneTab(model: DualPaneViewModel, index: Int, tab: Int) {
    model.selectTab(index, tab)
}

@Composable
fun PathMessageText(path: String) {
    Text(
        stringResource(R.string.pane_path_message, path),
        style = MaterialTheme.typography.bodyMedium,
    )
}

fun hideDialog(state: MutableState<Boolean>) {
    setDialogVisible(state, false)
}

/**
 * Sends true for this index; releaseFocus sends false for the same callback.
 */
fun activatePane(onFocusChanged: (Int, Boolean) -> Unit, index: Int) {
    onFocusChanged(index, true)
}

fun getMenuItem(state: MutableState<Pair<Int, FileItem>?>): Pair<Int, FileItem>? {
    return state.value
}

@Composable
fun DismissButton(state: MutableState<Boolean>) {
    TextButton(onClick = { dismissDialog(state) }) {
        Text(stringResource(android.R.string.cancel))
    }
}

fun confirmPendingItem(
    index: Int,
    item: FileItem,
    pending: MutableState<Pair<Int, FileItem>?>,
    action: MutableState<Pair<Int, FileItem>?>,
) {
    // The pair moves from pending to action: afterwards pending is null and action holds index to
    // item.
    setPendingItem(pending, null)
    setActionItem(action, index to item)
}

fun setMenuItem(state: MutableState<Pair<Int, FileItem>?>, value: Pair<Int, FileItem>?) {
    state.value = value
}

fun openPendingItem(
    index: Int,
    item: FileItem,
    pending: MutableState<Pair<Int, FileItem>?>,
    model: DualPaneViewModel,
    launcher: FileLauncher,
    scope: CoroutineScope,
    hostState: SnackbarHostState,
    indexState: MutableState<Int>,
) {
    // Pending is cleared before navigation starts, so it is already null during the navigateToPath
    // call.
    setPendingItem(pending, null)
    // Navigation uses the item's path with the same final flag as openRequestedPath.
    navigateToPath(model, launcher, scope, hostState, indexState, index, item.path, true)
}

@Composable
fun ToolbarIconButton(onClick: () -> Unit) {
    IconButton(onClick, IconButtonDefaults.shapes()) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

fun getDetailsItem(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

fun openRequestedPath(
    index: Int,
    path: String,
    request: MutableState<Pair<Int, String>?>,
    model: DualPaneViewModel,
    launcher: FileLauncher,
    scope: CoroutineScope,
    hostState: SnackbarHostState,
    indexState: MutableState<Int>,
) {
    // The request is consumed first, then the same navigation as openPendingItem runs with the
    // requested path.
    setPathRequest(request, null)
    navigateToPath(model, launcher, scope, hostState, indexState, index, path, true)
}

fun mimeTypeKey(item: FileItem): String {
    return FileClassifier.mimeTypeOf(item.path)
}

fun setDetailsItem(state: MutableState<FileItem?>, value: FileItem?) {
    state.value = value
}

fun requestPath(state: MutableState<Pair<Int, String>?>, index: Int, path: String) {
    // Packs the pane index and path into the pair that openRequestedPath later consumes.
    setPathRequest(state, index to path)
}

fun releaseFocus(index: Int, onFocusChanged: (Int, Boolean) -> Unit) {
    // A negative index is ignored, so no focus change is sent for it.
    if (index >= 0) {
        onFocusChanged(index, false)
    }
}

fun postMessage(scope: CoroutineScope, hostState: SnackbarHostState, message: String) {
    // Thin forward to showSnackbarMessage with the same scope and host.
    showSnackbarMessage(scope, hostState, message)
}

/**
 * Shared dimensions in dp; all are public top-level values except IconSize.
 */
val ActionHeight: Dp = 40.dp
val ItemSize: Dp = 32.dp
/**
 * Private to this file; the public 48 dp size is IconSize2.
 */
private val IconSize: Dp = 40.dp
val SmallSpacing: Dp = 20.dp
val ActionSize: Dp = 28.dp
val IconSize2: Dp = 48.dp
val PaddingMedium: Dp = 16.dp

/*
 * Holds the composable pieces and event handlers for a file browser screen: sort split-button
 * parts, a selection-count badge, and the handlers that menus and dialogs call for open, share,
 * pin, lock, delete, export and transfer actions. Most handlers first clear the Compose state that
 * keeps a menu, sheet or dialog open, then hand the work to BrowserController or AppContainer
 * services, often inside a coroutine launched on the given scope. User feedback goes through
 * showToast with the shared SnackbarHostState. The many small getters and setters read or write
 * MutableState holders that the screen owns and passes in.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SplitButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.HashSet
import java.util.LinkedHashSet

@Composable
fun SortOrderLabel(sort: FileSort) {
    // The label names the direction the button would switch to, matching toggleSortOrder: a sort
    // that is currently ASC shows "Descending", and a DESC sort shows "Ascending".
    Text(text = if (sort.direction == SortDirection.ASC) "Descending" else "Ascending")
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ToolbarRowContent(sort: FileSort, row: RowScope) {
    Icon(
        imageVector = pzi.a(za9.a),
        contentDescription = null,
        modifier = Modifier.size(SplitButtonDefaults.LeadingIconSize),
    )
    Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))
    Text(text = sort.field.label)
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ToolbarSortButton(onClick: () -> Unit, sort: FileSort) {
    // The leading half of the split button shows the current sort field and runs onClick. The
    // trailing half, in SortToggleButton, holds the open or closed state.
    SplitButtonDefaults.LeadingButton(onClick = onClick) {
        ToolbarRowContent(sort, this)
    }
}

@Composable
private fun ToolbarTitleText(field: SortField) {
    Text(text = field.label)
}

@Composable
fun SelectionCountOverlay(clipboard: Clipboard, box: BoxScope) {
    // The badge shows only when more than one item is held. For one item or an empty clipboard
    // nothing is drawn, so no "1" or "0" badge appears.
    if (clipboard.items().size > 1) {
        Badge {
            SelectionCountText(clipboard, this)
        }
    }
}

@Composable
private fun SelectionIconLabel(count: Int, box: BoxScope) {
    Icon(
        imageVector = jna.a(za9.a),
        contentDescription = stringResource(R.string.item_count, count),
    )
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SortToggleButton(
    state: MutableState<Boolean>,
    onSort: (FileSort) -> Unit,
    sort: FileSort,
) {
    // The checked state of the trailing button comes from the passed MutableState, and each toggle
    // writes back to it, so the caller owns whether the sort menu is open.
    SplitButtonDefaults.TrailingButton(
        checked = readBooleanState(state),
        onCheckedChange = { value -> setFlag2(state, value) },
    ) {
        SortButtonRow(state, onSort, sort, this)
    }
}

@Composable
fun SelectionCountText(clipboard: Clipboard, row: RowScope) {
    Text(text = clipboard.items().size.toString())
}

private fun showMessage(scope: CoroutineScope, host: SnackbarHostState, flag: Boolean, text: String) {
    showToast(scope, host, text)
}

private fun showStatusText(scope: CoroutineScope, host: SnackbarHostState, flag: Boolean, text: String) {
    showToast(scope, host, text)
}

private fun showMessageText(scope: CoroutineScope, host: SnackbarHostState, flag: Boolean, text: String) {
    showToast(scope, host, text)
}

private fun showPlainMessage(scope: CoroutineScope, host: SnackbarHostState, text: String) {
    showToast(scope, host, text)
}

private fun showToastMessage(scope: CoroutineScope, host: SnackbarHostState, text: String) {
    showToast(scope, host, text)
}

private fun showChosenMessage(first: String, second: String, scope: CoroutineScope, host: SnackbarHostState, flag: Boolean) {
    // A false flag picks second and a true flag picks first. For example, flag=true with ("Done",
    // "Failed") shows "Done".
    showToast(scope, host, if (!flag) second else first)
}

private fun showDiagnosticsCopied(scope: CoroutineScope, host: SnackbarHostState, text: String) {
    showToast(scope, host, "Diagnostics copied")
}

private fun shareFileAction(
    item: FileItem,
    state: MutableState<FileItem?>,
    context: Context,
    scope: CoroutineScope,
    host: SnackbarHostState,
    container: AppContainer,
) {
    // The selected-file state is cleared before the copy starts, so the options sheet closes at
    // once. The external open runs only in the callback, after withLocalCopy has produced a ready
    // item.
    setSelectedFileState(state, null)
    withLocalCopy(scope, container, host, item) { ready ->
        openFileExternally(context, scope, host, ready)
    }
}

private fun selectFileName(item: FileItem, state: MutableState<FileItem?>, recent: MutableState<List<String>?>) {
    setSelectedFileState(state, null)
    // Recent paths are replaced by a list holding only this item's path, not appended to.
    setRecentPaths(recent, listOf(item.path))
}

private fun openEntry(onDirectory: (String) -> Unit, onFile: (FileItem) -> Unit, item: FileItem) {
    // Directories go to onDirectory by path. Everything else goes to onFile with the whole item,
    // so callers get the mime type and other fields.
    if (item.isDirectory) {
        onDirectory(item.path)
    } else {
        onFile(item)
    }
}

private fun identityInt(value: Int): Int {
    return value
}

private fun startProtectedZip(
    scope: CoroutineScope,
    state: MutableState<FileItem?>,
    host: SnackbarHostState,
    context: Context,
    item: FileItem,
    password: String,
) {
    // The selection is cleared and the progress message shown before the ZIP work is launched.
    // This way the sheet closes and feedback appears even while createProtectedZip is still
    // running.
    setSelectedFile(state, null)
    showToast(scope, host, "Creating protected ZIP\u2026")
    scope.launch {
        createProtectedZip(context, item, password, scope, host)
    }
}

private fun selectFile(state: MutableState<FileItem?>, item: FileItem) {
    setSelectedFileState(state, item)
}

private fun launchPathTask(scope: CoroutineScope, container: AppContainer, path: String) {
    scope.launch {
        handlePath(container, path)
    }
}

private fun launchFileAction(scope: CoroutineScope, container: AppContainer, item: FileItem, action: FileAction) {
    scope.launch {
        applyFileAction(container, item, action)
    }
}

private fun submitName(
    first: String,
    scope: CoroutineScope,
    settings: State<ScreenState>,
    host: SnackbarHostState,
    container: AppContainer,
    second: String,
) {
    applyNameChange(first, scope, settings, host, container, second)
}

private fun openWithExternalApp(context: Context, item: FileItem) {
    FileOpener.open(context, item.path, item.mimeType)
}

private fun togglePinnedSelection(
    files: List<FileItem>,
    browser: BrowserController,
    scope: CoroutineScope,
    pinned: HashSet<String>,
    container: AppContainer,
    host: SnackbarHostState,
) {
    // Pin state is decided for the whole selection at once. With 3 selected paths of which 2 are
    // pinned, unpin is false and all 3 get pinned. With an empty selection, unpin is false and the
    // message reads "Pinned 0 item(s) to top".
    val paths = files.map { file -> file.path }
    // Unpin only when every selected path is already pinned
    val unpin = paths.isNotEmpty() && paths.all { path -> pinned.contains(path) }
    // The paths were captured above, so clearing the selection here does not change what the
    // launched update receives.
    browser.clearSelection()
    scope.launch {
        updatePinnedPaths(unpin, container, paths, files)
    }
    val size = paths.size
    // The message is built from the unpin value computed before the launch, not from the pinned
    // set after the update.
    showToast(scope, host, if (unpin) "Unpinned $size item(s)" else "Pinned $size item(s) to top")
}

/**
 * Each accessor in this group reads or writes value on the given holder with no other logic. A
 * write to a MutableState schedules recomposition of composables that read it.
 */
fun setSelectedFileState(state: MutableState<FileItem?>, item: FileItem?) {
    state.value = item
}

fun getSelectedFileState(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

fun getSelectedFileSlot(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

fun getSelectedFileRef(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

fun setSelectedFileSlot(state: MutableState<FileItem?>, item: FileItem?) {
    state.value = item
}

fun setSelectedFileValue(state: MutableState<FileItem?>, item: FileItem?) {
    state.value = item
}

fun setSelectedFileRef(state: MutableState<FileItem?>, item: FileItem?) {
    state.value = item
}

private fun clearSelectedFile(state: MutableState<FileItem?>) {
    setSelectedFileRef(state, null)
}

private fun replaceSelectedFile(item: FileItem, first: MutableState<FileItem?>, second: MutableState<FileItem?>) {
    // The first holder is cleared and the item moves to the second, which closes one sheet and
    // opens the next for the same file.
    setSelectedFileState(first, null)
    setSelectedFileValue(second, item)
}

fun getSelectedFile(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

fun setSelectedFile(state: MutableState<FileItem?>, item: FileItem?) {
    state.value = item
}

fun getSelectedFileValue(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

private fun confirmFileAction(
    browser: BrowserController,
    item: FileItem,
    state: MutableState<FileItem?>,
    scope: CoroutineScope,
    host: SnackbarHostState,
) {
    // The pending-delete state is cleared before the delete call, so the confirmation dialog
    // closes even though the delete finishes later. The result pair goes to showMessage2.
    setPendingDelete(state, null)
    browser.deletePaths(listOf(item.path)) { first, second ->
        showMessage2(scope, host, first, second)
    }
}

private fun selectAndNotify(onSelect: (FileItem) -> Unit, item: FileItem, state: MutableState<FileItem?>) {
    setSelectedFileState(state, null)
    onSelect(item)
}

private fun lockSelectedFiles(
    files: List<FileItem>,
    browser: BrowserController,
    scope: CoroutineScope,
    host: SnackbarHostState,
    state: MutableState<List<String>>,
) {
    // Directories are dropped before locking. For example, a selection of 2 folders and 1 file
    // yields one path. A selection of folders only yields an empty list, which shows the prompt
    // and leaves the path list unchanged.
    val regularFiles = files.filter { file -> !file.isDirectory }
    val paths = regularFiles.map { item -> item.path }
    // The selection is cleared in both branches, including when nothing can be locked.
    browser.clearSelection()
    if (paths.isEmpty()) {
        showToast(scope, host, "Select files to lock")
    } else {
        setPathList(state, paths)
    }
}

private fun clearBooleanValue(state: MutableState<Boolean?>) {
    setBooleanValue(state, null)
}

private fun enableFlag(state: MutableState<Boolean>) {
    setBooleanFlag(state, true)
}

fun setBooleanFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noOpBoolean(flag: Boolean) {
}

fun getBooleanStateValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setBooleanStateValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setBooleanFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readBoolFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun isFlagEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun getBooleanState(state: MutableState<Boolean?>): Boolean? {
    return state.value
}

fun setBooleanValue(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun hideOptionsSheet(browser: BrowserController) {
    browser.reloadCurrent()
}

private fun clearSelectionAndDismiss(browser: BrowserController) {
    browser.clearSelection()
}

private fun selectAllAndClose(state: MutableState<Boolean>, browser: BrowserController) {
    // The flag is set to false before selectAll, so the menu that triggered this closes first.
    setFlagValue(state, false)
    browser.selectAll()
}

private fun dismissPicker(browser: BrowserController) {
    browser.selectAll()
}

private fun toggleSortOrder(onChange: (FileSort) -> Unit, sort: FileSort, state: MutableState<Boolean>) {
    // The menu flag is cleared, then a copy of the sort with only its direction flipped is passed
    // on, so the field is kept. ASC becomes DESC and DESC becomes ASC.
    setFlagValue2(state, false)
    val direction = if (sort.direction == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
    onChange(sort.copy(direction = direction))
}

private fun exportFileList(
    container: AppContainer,
    files: List<FileItem>,
    name: String,
    browser: BrowserController,
    state: MutableState<List<FileItem>?>,
    result: MutableState<String>,
    options: ExportOptions,
) {
    // The pending export list is cleared first to close the export dialog. The string returned by
    // exportList is then stored in result, and the selection is cleared last.
    setFileItems(state, null)
    val manager = container.transferManager
    val paths = files.map { file -> file.path }
    // Password, file-name encryption and compression come from options unchanged. The file list is
    // reduced to paths only.
    setStringState(result, manager.exportList(paths, name, options.password, options.encryptFileNames, options.compress))
    browser.clearSelection()
}

private fun confirmTransferDialog(
    browser: BrowserController,
    state: MutableState<Boolean>,
    scope: CoroutineScope,
    host: SnackbarHostState,
) {
    // The dialog flag is set to false before deleteSelected, and each reported result pair goes to
    // showMessageText.
    setBooleanState(state, false)
    browser.deleteSelected { first, second ->
        showMessageText(scope, host, first, second)
    }
}

private fun showConfirmPrompt(browser: BrowserController, scope: CoroutineScope, host: SnackbarHostState) {
    browser.cutOrCopy(true) { first, second ->
        showStatusMessage(scope, host, first, second)
    }
}

private fun collectFileNames(files: List<FileItem>, browser: BrowserController, state: MutableState<List<String>?>) {
    // The stored values are full paths, not bare names, and they are captured before the selection
    // is cleared.
    val names = files.map { file -> file.path }
    browser.clearSelection()
    setRecentPaths(state, names)
}

private fun selectFilesFromSet(browser: BrowserController, state: State<BrowserUiState>, names: Set<String>) {
    val items = readBrowserState(state).items
    // Only FILE-kind items are kept, and their ids go into a HashSet for constant-time lookups in
    // the filter below.
    val mapTo = items.filter { item -> item.source == EntryKind.FILE }.mapTo(HashSet()) { item ->
        item.id
    }
    // The given names are kept only when they match a current FILE id, in the order the names were
    // given. For example, names {a, b, c} with FILE ids {c, a} select {a, c}.
    browser.setSelectedIds(names.filterTo(LinkedHashSet()) { item -> mapTo.contains(item) })
}

private fun clearNameList(state: MutableState<List<String>?>) {
    setRecentPaths(state, null)
}

private fun clearFileList(state: MutableState<List<FileItem>?>) {
    setFileItems(state, null)
}

fun ToggleFilePin(
    pinned: HashSet<String>,
    item: FileItem,
    scope: CoroutineScope,
    state: MutableState<FileItem?>,
    container: AppContainer,
    host: SnackbarHostState,
) {
    // The pinned state is read before the launch, so the message reflects the state when the user
    // tapped, whatever the coroutine later does.
    val wasPinned = pinned.contains(item.path)
    setSelectedFileState(state, null)
    scope.launch {
        ItemLookupCoroutine(container, item)
    }
    showToast(scope, host, if (wasPinned) "Unpinned from top" else "Pinned to top")
}

private fun storeResultText(entry: FileEntry, state: MutableState<String>) {
    setStringState(state, entry.id)
}

private fun runAppLockFlow(
    container: AppContainer,
    state: MutableState<String>,
    request: TransferRequest,
    options: Map<String, String>,
) {
    // The request's isMove picks MOVE, otherwise COPY. The string returned by createTransfer is
    // stored in the state, and the memory cache is cleared only after the transfer has been
    // created.
    val kind = if (request.isMove) ExtractMode.MOVE else ExtractMode.COPY
    setStringState(state, container.transferManager.createTransfer(kind, request.sources, request.destDir, options))
    container.memoryCache.clear()
}

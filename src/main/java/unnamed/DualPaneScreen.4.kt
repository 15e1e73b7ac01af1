/*
 * Holds the UI helpers and actions for a two-pane file screen, built on a DualPaneViewModel, a
 * FolderNavigator and many small pieces of Compose state. Dialogs and menus keep what they act on
 * in nullable MutableState holders (a pane index paired with a FileItem, a name string, or a list
 * of paths), and a non-null value stands for an open prompt. The confirm actions clear their
 * holder, then call the view model or transfer service, and route result messages back through a
 * snackbar. Menu actions close the context menu by nulling its target before they act. The drag
 * helpers build and accept path payloads, and the draw helpers paint the active-pane underline or
 * captured layers.
 */
package unnamed

import android.content.ClipData
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SyncDisabled
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elmedor.fylofilemanager.R
import kotlinx.coroutines.CoroutineScope

/**
 * Shared dp sizes for buttons and icons; ButtonSize is visible only inside this file.
 */
private val ButtonSize: Dp = 40.dp
val CompactButtonSize: Dp = 32.dp
val RowIconSize: Dp = 40.dp
val SmallIconSize: Dp = 20.dp

fun getDetailsFile(state: MutableState<FileItem?>): FileItem? {
    return state.value
}

/** Builds the drag payload carrying the file's path as plain text. */
fun dragDataFor(file: FileItem, offset: Offset): DragAndDropTransferData {
    // newPlainText gives the clip the text/plain MIME type, which is exactly what acceptsPathDrop
    // checks for on the receiving side; "fylo-path" is only the clip's label.
    return DragAndDropTransferData(ClipData.newPlainText("fylo-path", file.path))
}

fun resetSplit(viewModel: DualPaneViewModel) {
    // Sets the split fraction back to 0.5f, the midpoint of the 0 to 1 range a fraction covers.
    viewModel.setSplitFraction(0.5f)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DualPaneTopBar(
    onBack: () -> Unit,
    viewModel: DualPaneViewModel,
    state: State<DualPaneState>,
    menuExpanded: MutableState<Boolean>,
    onPathSelected: (String) -> Unit,
) {
    // The actions slot passes its own RowScope (this) on to DualPaneContent, so that composable
    // can add its buttons and menu into the app bar's action row.
    TopAppBar(
        title = { Text("Dual Pane") },
        navigationIcon = { ActionIconButton(onBack) },
        actions = { DualPaneContent(viewModel, state, menuExpanded, onPathSelected, this) },
        colors = TopAppBarDefaults.topAppBarColors(),
    )
}

fun setDetailsFile(state: MutableState<FileItem?>, file: FileItem?) {
    state.value = file
}

@Composable
fun ScaffoldBody(
    viewModel: DualPaneViewModel,
    scope: CoroutineScope,
    navigator: FolderNavigator,
    state: State<DualPaneState>,
    isSplit: Boolean,
    paneFocus: MutableState<Boolean>,
    pathFocus: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    pathPending: MutableState<Boolean>,
    onPathSelected: (String) -> Unit,
    index: Int,
    context: Context,
    pendingFile: MutableState<Any?>,
    pendingName: MutableState<Any?>,
    pendingItem: MutableState<Any?>,
    pendingPaste: MutableState<Any?>,
    pendingTransfer: MutableState<Any?>,
    padding: PaddingValues,
) {
    // The padding applied here is the Scaffold's content padding. The BoxWithConstraints scope
    // (this) goes to AdaptiveScaffold, so the layout can read the available size after that
    // padding.
    BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
        AdaptiveScaffold(
            viewModel, scope, navigator, state, isSplit, paneFocus, pathFocus, snackbar, pathPending,
            onPathSelected, index, context, pendingFile, pendingName, pendingItem, pendingPaste, pendingTransfer,
            this,
        )
    }
}

@Composable
fun OrientationIcon(state: State<DualPaneState>) {
    // VERTICAL orientation shows the ViewAgenda icon; any other orientation shows ViewColumn.
    Icon(
        if (getPaneState(state).orientation == SplitOrientation.VERTICAL) Icons.Filled.ViewAgenda else Icons.Filled.ViewColumn,
        stringResource(R.string.split_orientation),
    )
}

fun clearPendingPaths(state: MutableState<List<String>?>) {
    setPendingPaths(state, null)
}

fun getZipTarget(state: MutableState<Pair<Int, FileItem>?>): Pair<Int, FileItem>? {
    return state.value
}

fun shareFiles(context: Context, files: List<FileItem>) {
    FileSharer.share(context, files)
}

@Composable
fun CompressConfirmButton(
    nameState: MutableState<String>,
    viewModel: DualPaneViewModel,
    paneIndex: Int,
    file: FileItem,
    scope: CoroutineScope,
    zipTarget: MutableState<Pair<Int, FileItem>?>,
    snackbar: SnackbarHostState,
) {
    // The button is enabled only while the name held in nameState is not blank, so an empty or
    // all-space name such as "   " cannot start compression.
    TextButton(
        onClick = { confirmCompress(viewModel, paneIndex, file, nameState, zipTarget, scope, snackbar) },
        enabled = readTitle(nameState).isNotBlank(),
    ) {
        Text("Create")
    }
}

/**
 * Closes the context menu by nulling its target, then opens the rename prompt by storing the pane
 * index and file; a non-null renameTarget means the prompt is showing.
 */
fun startRename(
    paneIndex: Int,
    file: FileItem,
    menuTarget: MutableState<Pair<Int, FileItem>?>,
    renameTarget: MutableState<Pair<Int, FileItem>?>,
) {
    setPendingIndexedFile(menuTarget, null)
    setPendingItem(renameTarget, paneIndex to file)
}

fun setZipTarget(state: MutableState<Pair<Int, FileItem>?>, target: Pair<Int, FileItem>?) {
    state.value = target
}

@Composable
fun SyncIcon(state: State<DualPaneState>) {
    val icon = if (getPaneState(state).isSyncEnabled) Icons.Filled.Sync else Icons.Filled.SyncDisabled
    val description = stringResource(R.string.sync_panes)
    // The same isSyncEnabled flag chooses both the icon and the tint: primary when sync is on,
    // onSurfaceVariant when it is off.
    val tint = if (getPaneState(state).isSyncEnabled) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(icon, description, tint = tint)
}

/**
 * Like the other menu actions, it clears menuTarget first so the menu closes before the pane moves
 * to file.path.
 */
fun openFromMenu(viewModel: DualPaneViewModel, paneIndex: Int, file: FileItem, menuTarget: MutableState<Pair<Int, FileItem>?>) {
    setPendingIndexedFile(menuTarget, null)
    viewModel.navigatePane(paneIndex, file.path)
}

fun clearZipTarget(state: MutableState<Pair<Int, FileItem>?>) {
    setZipTarget(state, null)
}

fun isDeleteConfirmShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun reportMessage(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    showToast(scope, snackbar, message)
}

/**
 * copyPlan returns null when no transfer is possible, and the user then only sees "Already in that
 * folder". Otherwise the plan's two values and the move flag go to the navigator.
 */
fun transferToOtherPane(
    viewModel: DualPaneViewModel,
    navigator: FolderNavigator,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    transferPane: MutableState<Int>,
    paneIndex: Int,
    move: Boolean,
) {
    val plan = viewModel.copyPlan(paneIndex)
    if (plan == null) {
        showToast(scope, snackbar, "Already in that folder")
    } else {
        // The source pane index is stored before the navigator is launched, so it is already
        // recorded by the time navigation starts.
        setIntState(transferPane, paneIndex)
        navigator.launch(plan.first, plan.second, move)
    }
}

fun toggleFromMenu(viewModel: DualPaneViewModel, paneIndex: Int, file: FileItem, menuTarget: MutableState<Pair<Int, FileItem>?>) {
    setPendingIndexedFile(menuTarget, null)
    viewModel.toggleSelection(paneIndex, file.path)
}

fun setDeleteConfirmShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

/** Hands back the active pane's folder, falling back to the first pane, then to an empty path. */
fun pickCurrentFolder(
    viewModel: DualPaneViewModel,
    onPathSelected: (String) -> Unit,
    menuExpanded: MutableState<Boolean>,
    state: State<DualPaneState>,
) {
    // The menu is closed before onPathSelected runs. If the active pane has no path and pane 0 has
    // none either, the callback receives "".
    setFlag2(menuExpanded, false)
    val path = viewModel.currentPath(getPaneState(state).activePane)
        ?: viewModel.currentPath(0)
        ?: ""
    onPathSelected(path)
}

@Composable
fun ColumnScope.PickFolderMenuItem(
    viewModel: DualPaneViewModel,
    state: State<DualPaneState>,
    onPathSelected: (String) -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Use this folder") },
        onClick = { pickCurrentFolder(viewModel, onPathSelected, menuExpanded, state) },
        leadingIcon = { Icon(Icons.Filled.Check, contentDescription = null) },
    )
}

fun reportDeleteResult(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    showToast(scope, snackbar, message)
}

fun getPendingEntry(state: MutableState<Pair<Int, FileItem>?>): Pair<Int, FileItem>? {
    return state.value
}

fun clearIndexedText(state: MutableState<Pair<Int, String>?>) {
    setIndexedTextState(state, null)
}

fun sameIndex(index: Int): Int {
    return index
}

/**
 * The same Boolean that shows the path input is switched off through setPaneFocused before
 * navigating. The path is passed on as typed, without trimming.
 */
fun confirmPathInput(viewModel: DualPaneViewModel, paneIndex: Int, pathInputShown: MutableState<Boolean>, path: String) {
    setPaneFocused(pathInputShown, false)
    viewModel.navigatePane(paneIndex, path)
}

fun setPendingEntry(state: MutableState<Pair<Int, FileItem>?>, entry: Pair<Int, FileItem>?) {
    state.value = entry
}

fun selectPane(onSelect: (Int) -> Unit, index: Int) {
    onSelect(index)
}

@Composable
fun BoxScope.PaneList(
    listing: PaneListing,
    viewModel: DualPaneViewModel,
    paneIndex: Int,
    onOpen: (FileItem) -> Unit,
    onLongPress: (Int, FileItem) -> Unit,
) {
    // The list fills its parent and adds Spacing.small above the first row and below the last row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = Spacing.small),
    ) {
        paneItems(listing, viewModel, paneIndex, onOpen, onLongPress)
    }
}

fun moveFromDialog(
    paneIndex: Int,
    folderName: String,
    folderPrompt: MutableState<Pair<Int, String>?>,
    viewModel: DualPaneViewModel,
    navigator: FolderNavigator,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    transferPane: MutableState<Int>,
) {
    // Nulls the folder prompt so the dialog closes, then asks moveItemToFolder to handle
    // folderName with its final flag set to false.
    setIndexedTextState(folderPrompt, null)
    moveItemToFolder(viewModel, navigator, scope, snackbar, transferPane, paneIndex, folderName, false)
}

fun getPendingTransfer(state: MutableState<Pair<List<FileItem>, String>?>): Pair<List<FileItem>, String>? {
    return state.value
}

fun clearPendingTransfer(state: MutableState<Pair<List<FileItem>, String>?>) {
    setPendingTransfer(state, null)
}

/** Only drops that carry plain text (a dragged path) are accepted. */
fun acceptsPathDrop(event: DragAndDropEvent): Boolean {
    return event.mimeTypes().contains("text/plain")
}

fun reportStatus(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    showToast(scope, snackbar, message)
}

fun setPendingTransfer(state: MutableState<Pair<List<FileItem>, String>?>, transfer: Pair<List<FileItem>, String>?) {
    state.value = transfer
}

fun openContextMenu(menuTarget: MutableState<Pair<Int, FileItem>?>, paneIndex: Int, file: FileItem) {
    setPendingIndexedFile(menuTarget, paneIndex to file)
}

fun dismissPathInput(pathInputShown: MutableState<Boolean>) {
    setPaneFocused(pathInputShown, false)
}

/**
 * Refreshes pane 0 first, then pane 1. Only these two indices are refreshed, whatever the size of
 * the panes list.
 */
fun refreshBothPanes(viewModel: DualPaneViewModel) {
    viewModel.refresh(0)
    viewModel.refresh(1)
}

fun getTransferId(state: MutableState<String>): String {
    return state.value
}

fun clearPendingEntry(state: MutableState<Pair<Int, FileItem>?>) {
    setPendingEntry(state, null)
}

/** Draws the content, then a 2dp strip along its bottom edge in the border color. */
fun ContentDrawScope.drawActiveUnderline(borderColor: State<Color>) {
    drawContent()
    // The thickness is converted to pixels using the current density. For example, at density 2.0,
    // 2dp becomes 4px, so on a 100px-tall node the strip starts at y=96 and runs to the bottom
    // edge at full width.
    val thickness = 2.dp.toPx()
    val color = resolveBorderColor(borderColor)
    // Content is drawn before the rectangle, so the strip is painted over any content in the
    // bottom few pixels.
    val top = size.height - thickness
    drawRect(
        color = color,
        topLeft = Offset(0f, top),
        size = Size(size.width, thickness),
    )
}

fun setTransferId(state: MutableState<String>, id: String) {
    state.value = id
}

/**
 * Closes the menu, then shows the details view by storing the file; clearDetailsFile hides it
 * again by setting null.
 */
fun showDetailsFromMenu(file: FileItem, menuTarget: MutableState<Pair<Int, FileItem>?>, detailsFile: MutableState<FileItem?>) {
    setPendingIndexedFile(menuTarget, null)
    setDetailsFile(detailsFile, file)
}

fun drawContentOnly(contentScope: ContentDrawScope, drawScope: DrawScope) {
    contentScope.drawContent()
}

fun confirmTransfer(
    container: AppContainer,
    files: List<FileItem>,
    destination: String,
    paneIndex: Int,
    viewModel: DualPaneViewModel,
    pendingTransfer: MutableState<Pair<List<FileItem>, String>?>,
    transferId: MutableState<String>,
    options: TransferOptions,
) {
    // The pending transfer is cleared first, which closes the confirmation prompt before the
    // transfer is started.
    setPendingTransfer(pendingTransfer, null)
    val transferService = container.transferService
    // The transfer service receives only path strings, in the same order as files.
    val paths = files.map { it.path }
    // startTransfer returns an identifier, and storing it in transferId lets other code follow
    // this transfer by that value.
    setTransferId(
        transferId,
        transferService.startTransfer(paths, destination, options.primary, options.secondary, options.tertiary),
    )
    // A negative paneIndex (for example -1) starts the transfer but leaves every pane's selection
    // untouched.
    if (paneIndex >= 0) {
        viewModel.clearSelection(paneIndex)
    }
}

fun getPendingPaths(state: MutableState<List<String>?>): List<String>? {
    return state.value
}

fun applyPaneOption(viewModel: DualPaneViewModel, paneIndex: Int, option: Int) {
    viewModel.applyOption(paneIndex, option)
}

fun LazyListScope.paneItems(
    listing: PaneListing,
    viewModel: DualPaneViewModel,
    paneIndex: Int,
    onOpen: (FileItem) -> Unit,
    onLongPress: (Int, FileItem) -> Unit,
) {
    val files = listing.files
    // Each row's key comes from fileNameOf. Compose requires keys to be distinct within one lazy
    // list, so fileNameOf must give a different value for every entry in listing.files.
    items(files, key = { fileNameOf(it) }) { file ->
        PaneFileRow(file, listing, viewModel, paneIndex, onOpen, onLongPress)
    }
}

fun setPendingPaths(state: MutableState<List<String>?>, paths: List<String>?) {
    state.value = paths
}

@Composable
fun RenameField(nameState: MutableState<String>) {
    OutlinedTextField(
        value = readPath(nameState),
        onValueChange = { setTextValue(nameState, it) },
        label = { Text("New name") },
        singleLine = true,
    )
}

fun confirmCompress(
    viewModel: DualPaneViewModel,
    paneIndex: Int,
    file: FileItem,
    nameState: MutableState<String>,
    zipTarget: MutableState<Pair<Int, FileItem>?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Surrounding whitespace is removed, so "  photos " becomes "photos". The name is read before
    // zipTarget is cleared.
    val archiveName = readTitle(nameState).trim()
    setZipTarget(zipTarget, null)
    // The compression result message comes back through the callback and is shown in the snackbar
    // using the given scope.
    viewModel.compressEntry(paneIndex, file.path, archiveName) { message -> showSnackbar(scope, snackbar, message) }
}

fun reportRenameResult(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    showToast(scope, snackbar, message)
}

fun getQueuedPaths(state: MutableState<List<String>?>): List<String>? {
    return state.value
}

@Composable
fun CompressDialogBody(file: FileItem, nameState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
        Text(
            "Create a ZIP archive of \u201c${file.name}\u201d in this pane.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // This field writes through setPendingName and reads through readTitle on the same
        // nameState that CompressConfirmButton and confirmCompress read, so edits here decide both
        // the button state and the final name.
        OutlinedTextField(
            value = readTitle(nameState),
            onValueChange = { setPendingName(nameState, it) },
            label = { Text("Archive name") },
            singleLine = true,
        )
    }
}

fun drawCapturedLayer(layer: GraphicsLayer, drawScope: DrawScope) {
    drawScope.drawLayer(layer)
}

fun setQueuedPaths(state: MutableState<List<String>?>, paths: List<String>?) {
    state.value = paths
}

fun confirmDelete(
    paneIndex: Int,
    viewModel: DualPaneViewModel,
    confirmShown: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // The confirmation is hidden in every case. Deletion itself runs only for a pane index of 0 or
    // more, so a negative index just closes the dialog.
    setDeleteConfirmShown(confirmShown, false)
    if (paneIndex >= 0) {
        viewModel.deleteSelected(paneIndex) { message -> reportDeleteResult(scope, snackbar, message) }
    }
}

fun SemanticsPropertyReceiver.applyDescription(description: String) {
    contentDescription = description
}

fun clearQueuedPaths(state: MutableState<List<String>?>) {
    setQueuedPaths(state, null)
}

fun getHeldPaths(state: MutableState<List<String>?>): List<String>? {
    return state.value
}

/** Discards the message. */
fun ignoreMessage(message: String) {
}

fun applyEntrySpec(
    viewModel: DualPaneViewModel,
    targetPane: MutableState<Int>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    spec: EntrySpec,
    values: Map<String, String>,
) {
    // The target pane is read from targetPane at call time, not captured earlier. Each message
    // from the batch goes through applyFilter together with the scope and snackbar.
    viewModel.applyBatch(getIntState(targetPane), spec.primary, spec.secondary, spec.tertiary, values) { message ->
        applyFilter(scope, snackbar, message)
    }
}

fun confirmRename(
    viewModel: DualPaneViewModel,
    paneIndex: Int,
    file: FileItem,
    nameState: MutableState<String>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    renameTarget: MutableState<Pair<Int, FileItem>?>,
) {
    // The new name is the trimmed text from nameState, read through readPath, the same accessor
    // RenameField uses. The result message goes to the snackbar through reportRenameResult.
    viewModel.renameEntry(paneIndex, file.path, readPath(nameState).trim()) { message ->
        reportRenameResult(scope, snackbar, message)
    }
    // Unlike confirmCompress, the prompt's target is cleared only after renameEntry has been
    // called.
    setPendingItem(renameTarget, null)
}

fun setHeldPaths(state: MutableState<List<String>?>, paths: List<String>?) {
    state.value = paths
}

fun dismissDeleteConfirm(confirmShown: MutableState<Boolean>) {
    setDeleteConfirmShown(confirmShown, false)
}

fun clearDetailsFile(detailsFile: MutableState<FileItem?>) {
    setDetailsFile(detailsFile, null)
}

fun clearAllSelections(state: State<DualPaneState>, viewModel: DualPaneViewModel) {
    // Clears selection in every pane listed in the current state; an empty panes list does
    // nothing.
    for (index in getPaneState(state).panes.indices) {
        viewModel.clearSelection(index)
    }
}

fun getPathSet(state: State<Set<String>>): Set<String> {
    return state.value
}

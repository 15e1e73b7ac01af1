/*
 * Handles user events on a file browser screen and draws its top bar. Most handlers first close a
 * menu or clear a MutableState the caller owns, then pass the work to the controller, a repository
 * in AppContainer or the navigate callback, and report the outcome through showMessage on the
 * snackbar. BrowserTopSection wraps BrowserTopContent. BrowserTopContent shows either a selection
 * bar or the normal bar, and below it the breadcrumbs, toolbar and tab row, all gated by the
 * selection-mode flag. State reaches the handlers only through the State and MutableState
 * parameters, so each handler reads the value it needs before changing anything.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Upper bound checked by openNewTab: with 10 tabs open, 10 >= 10 shows the limit message, while
 * with 9 open a new tab is still opened.
 */
internal const val MAX_TABS = 10

internal fun discardInput(first: String, second: String) {
}

internal fun onToggleFavorite(
    entry: FileEntry,
    scope: CoroutineScope,
    context: Context,
    favoritePaths: State<Set<String>>,
    actionEntry: MutableState<FileEntry?>,
    container: AppContainer,
    snackbar: SnackbarHostState,
) {
    // Membership is read before the toggle coroutine is launched, because the coroutine may update
    // favoritePaths at any time afterwards.
    val contains = readFavoritePaths(favoritePaths).contains(entry.path)
    setActionEntry(actionEntry, null)
    // launch returns at once and the snackbar message is chosen without waiting, so the message
    // does not depend on how the toggle ends.
    scope.launch { container.favoritesRepository.toggle(entry.path) }
    // The message reflects the state before the toggle.
    val message = if (contains) {
        context.getString(R.string.favorite_removed)
    } else {
        context.getString(R.string.favorite_added)
    }
    showMessage(scope, snackbar, message)
}

internal fun setRenameEntry(state: MutableState<FileEntry?>, entry: FileEntry?) {
    state.value = entry
}

/**
 * The locations menu is collapsed before navigate runs, so it does not stay open over the new
 * location.
 */
internal fun onLocationSelected(navigate: (String) -> Unit, locationsMenuExpanded: MutableState<Boolean>, location: String) {
    setLocationsMenuExpanded(locationsMenuExpanded, false)
    navigate(location)
}

internal fun onRefreshClick(controller: BrowserController) {
    controller.refresh()
}

internal fun onOpenEntry(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState, entry: FileEntry) {
    // A false return from FileOpener.open is the only case that shows the "no app" message; a true
    // return shows nothing.
    if (!FileOpener.open(context, entry)) {
        showMessage(scope, snackbar, "No app can open this file")
    }
}

internal fun onToggleBookmark(
    entry: FileEntry,
    scope: CoroutineScope,
    bookmarkedPaths: State<Set<String>>,
    actionEntry: MutableState<FileEntry?>,
    container: AppContainer,
    snackbar: SnackbarHostState,
) {
    // As with favorites, membership is read before the asynchronous toggle, so the message tells
    // what the toggle is about to do.
    val contains = readBookmarkedPaths(bookmarkedPaths).contains(entry.path)
    setActionEntry(actionEntry, null)
    scope.launch { container.bookmarksRepository.toggle(entry.path) }
    showMessage(scope, snackbar, if (contains) "Bookmark removed" else "Bookmarked")
}

internal fun isMoreMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun onProAction(
    entry: FileEntry,
    navigate: (String) -> Unit,
    actionEntry: MutableState<FileEntry?>,
    isPro: State<Boolean>,
    proFeatureEntry: MutableState<FileEntry?>,
) {
    // The action entry is cleared in both branches, whether or not the user has pro.
    setActionEntry(actionEntry, null)
    // Without pro the user is sent to the upgrade screen instead.
    if (readIsPro(isPro)) {
        // For pro users the chosen entry is kept in proFeatureEntry until the caller clears it.
        setProFeatureEntry(proFeatureEntry, entry)
    } else {
        navigate("pro")
    }
}

internal fun closeMoreMenu(state: MutableState<Boolean>) {
    setMoreMenuExpanded(state, false)
}

internal fun onRemoveShortcut(container: AppContainer, shortcut: Shortcut, pendingRemovalKey: MutableState<String?>) {
    // The removal runs directly rather than in a coroutine, and the pending key is cleared only
    // after remove returns.
    container.shortcutRepository.remove(shortcut.id)
    setPendingRemovalKey(pendingRemovalKey, null)
}

internal fun onOpenCreateDialog(overflowMenuExpanded: MutableState<Boolean>, createDialogVisible: MutableState<Boolean>) {
    // The overflow menu is closed before the create dialog is made visible, so the two are never
    // shown together from this path.
    setOverflowMenuExpanded(overflowMenuExpanded, false)
    setShowCreateDialog(createDialogVisible, true)
}

internal fun setMoreMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

@Composable
internal fun SelectionNavigationIcon(controller: BrowserController) {
    IconButton(onClick = { onCloseSelection(controller) }) {
        Icon(Icons.Filled.Close, contentDescription = null)
    }
}

internal fun closeLocationsMenu(state: MutableState<Boolean>) {
    setLocationsMenuExpanded(state, false)
}

internal fun openCompressDialog(state: MutableState<Boolean>) {
    setShowCompressDialog(state, true)
}

internal fun onCompressConfirmed(
    controller: BrowserController,
    entries: List<FileEntry>,
    compressDialogVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    name: String,
    password: String,
) {
    // The dialog is hidden before compress is called, so it closes even while the compression is
    // still pending.
    setShowCompressDialog(compressDialogVisible, false)
    // Paths keep the order of entries, and an empty list gives an empty path list. The password is
    // passed on exactly as entered.
    val paths = entries.map { it.path }
    // The result callback hands each message to onCompressResult together with this scope and
    // snackbar.
    controller.compress(paths, name, password) { message -> onCompressResult(scope, snackbar, message) }
}

internal fun readPendingRemovalKey(state: MutableState<String?>): String? {
    return state.value
}

internal fun onEnableAndContinue(setEnabled: (Boolean) -> Unit, onContinue: () -> Unit, overflowMenuExpanded: MutableState<Boolean>) {
    // Steps run in order: close the menu, set enabled to true, then continue, so onContinue runs
    // after the setting has already been switched on.
    setOverflowMenuExpanded(overflowMenuExpanded, false)
    setEnabled(true)
    onContinue()
}

internal fun initialOffset(fullSize: Int): Int {
    // Returns the size unchanged, so a full size of 300 gives an offset of 300.
    return fullSize
}

internal fun dismissDeleteEntry(state: MutableState<FileEntry?>) {
    setDeleteEntry(state, null)
}

@Composable
internal fun RowScope.SelectionActions(controller: BrowserController) {
    IconButton(onClick = { onSelectAllClick(controller) }) {
        Icon(Icons.Filled.SelectAll, contentDescription = null)
    }
}

internal fun setPendingRemovalKey(state: MutableState<String?>, key: String?) {
    state.value = key
}

internal fun targetOffset(fullSize: Int): Int {
    // Like initialOffset, this returns the full size as is, for example 120 for 120.
    return fullSize
}

@Composable
internal fun BrowserTopSection(
    uiState: State<BrowserUiState>,
    controller: BrowserController,
    title: String,
    onBack: () -> Unit,
    showActions: Boolean,
    category: BrowserCategory,
    currentPath: String,
    onAction: (String) -> Unit,
    proState: State<Boolean>,
    overflowMenuExpanded: MutableState<Boolean>,
    itemCount: Int,
    createDialogVisible: MutableState<Boolean>,
    navigate: (String) -> Unit,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    copiedPathMessage: String,
    tabsLabel: String,
    tabsState: State<TabsState>,
    openTab: (String, String) -> Unit,
    container: AppContainer,
    tabLimitMessage: String,
    snackbar: SnackbarHostState,
    viewOptionsVisible: MutableState<Boolean>,
) {
    // Every parameter is forwarded to BrowserTopContent in the same order, so any new parameter
    // must be added to both signatures.
    TopBarContainer {
        BrowserTopContent(
            uiState, controller, title, onBack, showActions, category, currentPath, onAction, proState,
            overflowMenuExpanded, itemCount, createDialogVisible, navigate, clipboard, scope, copiedPathMessage,
            tabsLabel, tabsState, openTab, container, tabLimitMessage, snackbar, viewOptionsVisible,
        )
    }
}

internal fun onCopyEntry(
    container: AppContainer,
    entry: FileEntry,
    actionEntry: MutableState<FileEntry?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    setActionEntry(actionEntry, null)
    // The single path is wrapped in a one-item list before it goes to the app's file clipboard,
    // not the system clipboard.
    container.fileClipboard.copy(listOf(entry.path))
    // The entry name is put inside quotes in the message, for example: Copied "a.txt". Open a
    // folder and paste.
    showMessage(scope, snackbar, "Copied \"" + entry.name + "\". Open a folder and paste.")
}

internal fun openTabs(navigate: (String) -> Unit) {
    navigate("tabs")
}

internal fun readShortcuts(state: State<List<Shortcut>>): List<Shortcut> {
    return state.value
}

internal fun onNavigateUpClick(controller: BrowserController) {
    controller.navigateUp()
}

@Composable
internal fun SelectionTitle(uiState: State<BrowserUiState>) {
    Text(
        text = stringResource(R.string.selected_count, readUiState(uiState).selectedEntries.size),
        style = MaterialTheme.typography.titleMedium,
    )
}

internal fun onCopyPath(
    clipboard: ClipboardManager,
    copiedPathMessage: String,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    path: String,
) {
    // The plain path goes to the system clipboard as an AnnotatedString, which is separate from
    // container.fileClipboard.
    clipboard.setText(AnnotatedString(path))
    showMessage(scope, snackbar, copiedPathMessage)
}

// Check mark shown next to the sort field that is currently active.
@Composable
internal fun SortFieldCheck(sort: FileSort, field: SortField) {
    if (sort.field == field) {
        Icon(Icons.Filled.Check, contentDescription = null)
    }
}

internal fun readStringState(state: State<String>): String {
    return state.value
}

internal fun onEntryClick(
    entry: FileEntry,
    openFolder: (String) -> Unit,
    openFile: (FileEntry) -> Unit,
    actionEntry: MutableState<FileEntry?>,
) {
    setActionEntry(actionEntry, null)
    // Directories are opened by path alone, while files pass the whole entry to openFile.
    if (entry.isDirectory) {
        openFolder(entry.path)
    } else {
        openFile(entry)
    }
}

internal fun onSortFieldSelected(
    onSortChange: (FileSort) -> Unit,
    sort: FileSort,
    field: SortField,
    sortMenuExpanded: MutableState<Boolean>,
) {
    setSortMenuExpanded(sortMenuExpanded, false)
    // copy replaces only the field and keeps every other property of the current sort.
    onSortChange(sort.copy(field = field))
}

internal fun dismissDetailsEntry(state: MutableState<FileEntry?>) {
    setDetailsEntry(state, null)
}

internal fun onShowHiddenFilesChange(state: MutableState<Boolean>, show: Boolean) {
    setShowHiddenFiles(state, show)
}

internal fun openNewTab(
    tabLimitMessage: String,
    scope: CoroutineScope,
    tabsState: State<TabsState>,
    snackbar: SnackbarHostState,
    container: AppContainer,
    path: String,
) {
    // The count is read from the current tabsState; once it reaches the limit, the snackbar is
    // shown and no repository call is made.
    if (readTabsState(tabsState).tabs.size >= MAX_TABS) {
        showMessage(scope, snackbar, tabLimitMessage)
        return
    }
    // The tab is opened in a coroutine, so tabsState changes only after the repository has updated
    // it.
    scope.launch {
        container.tabRepository.openTab(path)
    }
}

internal fun openUsbStorage(navigate: (String) -> Unit, locationsMenuExpanded: MutableState<Boolean>) {
    // The menu is closed first, then the fixed "usb_storage" route is opened.
    setLocationsMenuExpanded(locationsMenuExpanded, false)
    navigate("usb_storage")
}

internal fun onResultMessage(scope: CoroutineScope, snackbar: SnackbarHostState, succeeded: Boolean, message: String) {
    showMessage(scope, snackbar, message)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BrowserTopContent(
    uiState: State<BrowserUiState>,
    controller: BrowserController,
    title: String,
    onBack: () -> Unit,
    showActions: Boolean,
    category: BrowserCategory,
    currentPath: String,
    onAction: (String) -> Unit,
    proState: State<Boolean>,
    overflowMenuExpanded: MutableState<Boolean>,
    itemCount: Int,
    createDialogVisible: MutableState<Boolean>,
    navigate: (String) -> Unit,
    clipboard: ClipboardManager,
    scope: CoroutineScope,
    copiedPathMessage: String,
    tabsLabel: String,
    tabsState: State<TabsState>,
    openTab: (String, String) -> Unit,
    container: AppContainer,
    tabLimitMessage: String,
    snackbar: SnackbarHostState,
    viewOptionsVisible: MutableState<Boolean>,
) {
    // readUiState is called again at each use, so every part reads the latest state value.
    Column {
        // Selection mode swaps the regular top bar for one with selection actions.
        if (readUiState(uiState).selectionMode) {
            TopAppBar(
                title = { SelectionTitle(uiState) },
                navigationIcon = { SelectionNavigationIcon(controller) },
                actions = { SelectionActions(controller) },
                colors = topBarColors(),
            )
        } else {
            TopAppBar(
                title = { BrowserTitle(title) },
                navigationIcon = { BrowserNavigationIcon(onBack) },
                actions = {
                    BrowserActions(
                        showActions, category, currentPath, onAction, proState,
                        overflowMenuExpanded, itemCount, createDialogVisible,
                    )
                },
                colors = topBarColors(),
            )
        }
        // Breadcrumbs, toolbar and tabs sit inside a box that gets disabledIf with the same
        // selection flag that picks the top bar.
        Box(Modifier.disabledIf(readUiState(uiState).selectionMode)) {
            Column {
                // The first callback navigates to the clicked segment relative to currentPath. The
                // second copies a path and reports it with copiedPathMessage.
                PathBreadcrumbs(
                    currentPath,
                    { segment -> onBreadcrumbClick(currentPath, navigate, segment) },
                    { path -> onCopyPath(clipboard, copiedPathMessage, scope, snackbar, path) },
                )
                // The view mode and sort come from uiState, and changes go straight to the
                // controller through method references.
                ToolbarRow(
                    readUiState(uiState).viewMode,
                    controller::setViewMode,
                    { onViewOptionsClick(viewOptionsVisible) },
                    readUiState(uiState).sort,
                    controller::setSort,
                )
                // Tab ids from the row go to onSelectTab and onCloseTab. A new tab starts at
                // currentPath and is subject to the tab limit.
                FileTabsRow(
                    readTabsState(tabsState).tabs,
                    readTabsState(tabsState).selectedTabId,
                    tabsLabel,
                    { id -> onSelectTab(tabsState, openTab, id) },
                    { id -> onCloseTab(scope, container, id) },
                    { onNewTabClick(tabLimitMessage, scope, tabsState, snackbar, container, currentPath) },
                )
            }
        }
    }
}

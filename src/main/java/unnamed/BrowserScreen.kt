/*
 * Renders the body of a file browser screen and supplies the small callbacks wired into it.
 * BrowserContent reads BrowserUiState on each composition and shows the first matching body: a
 * storage access prompt, an error, a loading indicator, an empty-folder message, or the pinned row
 * and file list. It then overlays a selection bar and a minimized transfer bar at the bottom. Most
 * helpers only write to MutableState holders for menus, context items and dialogs, or forward to
 * BrowserController and AppContainer, so the caller must pass the same holders to the composable
 * and to these handlers. onLifecycleEvent reloads the listing on resume, using a one-shot flag the
 * caller holds.
 */
package unnamed

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the pin removal in a coroutine and shows the toast straight after, without waiting for
 * removePin, so the message appears whether or not the removal has finished.
 */
fun removeUnavailablePin(
    scope: CoroutineScope,
    container: AppContainer,
    snackbarHostState: SnackbarHostState,
    pin: Pin,
) {
    scope.launch { container.removePin(pin) }
    showToast(scope, snackbarHostState, "Unavailable pin removed")
}

/**
 * Collapses the shortcut menu before navigating, so the menu state is already false when
 * onNavigate moves to another path.
 */
fun navigateFromShortcutMenu(
    onNavigate: (String) -> Unit,
    path: String,
    shortcutMenuExpanded: MutableState<Boolean>,
) {
    setShortcutMenuExpanded(shortcutMenuExpanded, false)
    onNavigate(path)
}

fun isOverflowMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Returns the Job from showToast, so a caller can cancel or join the message.
 */
fun showMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String): Job =
    showToast(scope, snackbarHostState, message)

/**
 * AnimatedVisibility keeps this content composed while its exit animation runs, and by then the
 * active transfer may already be null; the null check then draws nothing instead of a bar with no
 * transfer.
 */
@Composable
fun AnimatedVisibilityScope.renderMinimizedTransferBarSlot(
    entry: Transfer?,
    container: AppContainer,
    transferDetailsId: MutableState<String?>,
) {
    if (entry != null) {
        MinimizedTransferBar(
            entry,
            { openTransferDetails(entry, transferDetailsId) },
            { dismissTransfer(container, entry) }
        )
    }
}

/**
 * The returned result must be the value of the DisposableEffect block, so that onBrowserClosed
 * runs when the effect leaves composition.
 */
fun onBrowserDisposeEffect(container: AppContainer, effectScope: DisposableEffectScope): DisposableEffectResult =
    effectScope.onDispose { container.onBrowserClosed() }

fun clearContextMenuItem(contextMenuItem: MutableState<FileItem?>) {
    setContextMenuItem(contextMenuItem, null)
}

fun setOverflowMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

fun retryListing(viewModel: BrowserController) {
    viewModel.retry()
}

// Slides the selection bar out by its full height.
fun fullHeightOffset(fullHeight: Int): Int = fullHeight

/**
 * The context menu is cleared before the action item is set, so the menu is gone when the action
 * for the same item opens.
 */
fun openActionItem(
    item: FileItem,
    contextMenuItem: MutableState<FileItem?>,
    actionItem: MutableState<FileItem?>,
) {
    setContextMenuItem(contextMenuItem, null)
    setActionItem(actionItem, item)
}

fun isShortcutMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

fun closeShortcutMenu(shortcutMenuExpanded: MutableState<Boolean>) {
    setShortcutMenuExpanded(shortcutMenuExpanded, false)
}

/**
 * The path is looked up in the current shortcut list rather than trusted as given. If no shortcut
 * matches, for example because it was removed, nothing opens. If several match, the first one's
 * label is used.
 */
fun openShortcut(shortcutState: State<ShortcutState>, onOpen: (String, String) -> Unit, path: String) {
    val shortcut = readShortcutState(shortcutState).shortcuts.firstOrNull { it.path == path }
    if (shortcut != null) {
        onOpen(shortcut.path, shortcut.label)
    }
}

// In selection mode a tap toggles the item; otherwise folders are entered and files opened.
fun onFileClick(
    viewModel: BrowserController,
    onOpenDirectory: (String) -> Unit,
    onOpenFile: (FileItem) -> Unit,
    uiState: State<BrowserUiState>,
    item: FileItem,
) {
    // Selection mode is checked first, so during a selection even a folder tap only toggles its id
    // and does not enter the folder.
    if (readUiState(uiState).isSelectionMode) {
        viewModel.toggleSelection(item.id)
    } else if (item.isDirectory) {
        onOpenDirectory(item.path)
    } else {
        onOpenFile(item)
    }
}

fun setShortcutMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * The body branches below are tried in order and only the first match is shown. For example, a
 * reload while files are already listed is loading with a non-empty list, so it skips the
 * indicator and keeps the old list on screen.
 */
@Composable
fun BrowserContent(
    isSearchActive: Boolean,
    shortcutState: State<ShortcutState>,
    scope: CoroutineScope,
    currentPath: String,
    container: AppContainer,
    storageLabel: String,
    snackbarHostState: SnackbarHostState,
    viewModel: BrowserController,
    onOpenSettings: (String) -> Unit,
    onRetry: () -> Unit,
    uiState: State<BrowserUiState>,
    accessRequestState: State<Boolean>,
    onOpenDirectory: (String) -> Unit,
    onOpenFile: (FileItem) -> Unit,
    pinnedItems: MutableState<List<PinnedItem>>,
    contextMenuItem: MutableState<FileItem?>,
    context: Context,
    selectedIds: HashSet<String>,
    deleteDialogState: MutableState<Boolean>,
    renameDialogState: MutableState<Boolean>,
    moveDialogState: MutableState<Boolean>,
    copyDialogState: MutableState<Boolean>,
    archiveDialogState: MutableState<Boolean>,
    propertiesDialogState: MutableState<Boolean>,
    transfers: State<List<Transfer>>,
    transferDetailsId: MutableState<String?>,
    paddingValues: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .onSwipeGesture(!isSearchActive) {
                // The swipe handler is enabled only while search is inactive, so a swipe over
                // search results does nothing here.
                onBrowserSwipe(currentPath, scope, shortcutState, snackbarHostState, container, storageLabel)
            }
    ) {
        val spacing = Dimens
        val topPadding = spacing.screenPadding
        // Leaves room below the list for the bottom bar.
        val bottomPadding = bottomBarHeight + spacing.itemSpacing
        val listPadding = PaddingValues(spacing.screenPadding, topPadding, spacing.screenPadding, bottomPadding)

        // Loading is excluded so the access prompt does not flash while a listing is still being
        // fetched.
        if (readUiState(uiState).needsStorageAccess && !readUiState(uiState).hasStorageAccess && !readUiState(uiState).isLoading) {
            StorageAccessScreen(
                { requestStorageAccess(viewModel) },
                storageLabel,
                { message -> onStorageAccessMessage(scope, snackbarHostState, message) },
                isRequestingAccess(accessRequestState),
                { openAccessSettings(onOpenSettings) },
                Modifier.align(Alignment.Center)
            )
        } else if (readUiState(uiState).errorMessage != null && readUiState(uiState).files.isEmpty()) {
            val title = stringResource(R.string.browser_error_title)
            val error = readUiState(uiState).errorMessage
            // The branch condition already rules out null, but uiState is read again here, so the
            // fallback keeps the message a non-null String.
            val message = error ?: ""
            val actionLabel = stringResource(R.string.retry)
            StatusMessage(
                title,
                message,
                Modifier.align(Alignment.Center),
                actionLabel = actionLabel,
                onAction = onRetry
            )
        } else if (readUiState(uiState).isLoading && readUiState(uiState).files.isEmpty()) {
            LoadingIndicator(stringResource(R.string.loading), Modifier.align(Alignment.Center))
        } else if (readUiState(uiState).files.isEmpty() && readUiState(uiState).isLoaded) {
            Box(Modifier.fillMaxSize()) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.Center
                ) {
                    StatusMessage(
                        stringResource(R.string.empty_folder_title),
                        stringResource(R.string.empty_folder_message),
                        Modifier.padding(top = spacing.sectionSpacing * 3.0f)
                    )
                }
            }
        } else {
            Box(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize()) {
                    // The pinned row is shown only when there are pins, and it is dimmed while
                    // selection mode is active.
                    if (readPinnedItems(pinnedItems).isNotEmpty()) {
                        Box(Modifier.dimmedWhen(readUiState(uiState).isSelectionMode)) {
                            PinnedItemsRow(
                                readPinnedItems(pinnedItems),
                                { item -> onPinnedItemClick(onOpenDirectory, onOpenFile, item) },
                                { item -> onPinnedItemLongClick(contextMenuItem, item) },
                                { pin -> removeUnavailablePin(scope, container, snackbarHostState, pin) }
                            )
                        }
                    }
                    // Bulk selection is offered only when the listing contains at least one file.
                    val onSelectFiles: ((Set<String>) -> Unit)? =
                        if (readUiState(uiState).files.any { it.type == FileType.FILE }) {
                            { ids -> selectFilesFromSet(viewModel, uiState, ids) }
                        } else {
                            null
                        }
                    FileList(
                        readUiState(uiState),
                        { item -> onFileClick(viewModel, onOpenDirectory, onOpenFile, uiState, item) },
                        { item -> onFileLongClick(viewModel, contextMenuItem, item) },
                        { item -> onFileMenuClick(contextMenuItem, item) },
                        listPadding,
                        Modifier.weight(1.0f),
                        onSelectFiles
                    )
                }
            }
        }

        // The bar slides up on entering selection mode and slides down by its full height on
        // leaving it, fading at the same time.
        AnimatedVisibility(
            visible = readUiState(uiState).isSelectionMode,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = Dimens.barPadding),
            enter = slideInVertically(BrowserMotion.slideSpec(), ::selectionBarEnterOffset) +
                fadeIn(BrowserMotion.fadeSpec()),
            exit = slideOutVertically(BrowserMotion.slideSpec(), ::fullHeightOffset) +
                fadeOut(BrowserMotion.fadeSpec())
        ) {
            SelectionBarContent(
                viewModel, scope, context, uiState, selectedIds, container, deleteDialogState,
                snackbarHostState, renameDialogState, moveDialogState, copyDialogState,
                archiveDialogState, propertiesDialogState, this
            )
        }

        // The bar shows the first transfer that is still visible and is not an extraction.
        val activeTransfer = readTransfers(transfers).firstOrNull {
            !it.isDismissed && it.operation != PendingOpType.EXTRACT
        }
        AnimatedVisibility(
            visible = readTransferDetailsId(transferDetailsId) == null && activeTransfer != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = transferBarBottomPadding()),
            enter = slideInVertically(BrowserMotion.slideSpec(), ::transferBarEnterOffset) +
                fadeIn(BrowserMotion.fadeSpec()),
            exit = slideOutVertically(BrowserMotion.slideSpec(), ::transferBarExitOffset) +
                fadeOut(BrowserMotion.fadeSpec())
        ) {
            renderMinimizedTransferBarSlot(activeTransfer, container, transferDetailsId)
        }
    }
}

fun ignorePath(path: String) {
}

// Refreshes the listing on resume, except for the resume that should be skipped once.
fun onLifecycleEvent(
    skipNextResume: Ref.BooleanRef,
    viewModel: BrowserController,
    owner: LifecycleOwner,
    event: Lifecycle.Event,
) {
    // Only ON_RESUME is handled; every other lifecycle event is ignored.
    if (event == Lifecycle.Event.ON_RESUME) {
        if (skipNextResume.element) {
            // The flag is cleared before returning, so only one resume is skipped and each later
            // resume reloads the listing.
            skipNextResume.element = false
            return
        }
        viewModel.loadListing()
    }
}

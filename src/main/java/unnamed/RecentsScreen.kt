/*
 * Shows the user's recent files as a list or grid, backed by a RecentsViewModel whose state flow
 * drives the loading, empty and content branches. A long press or a selection toggle switches into
 * selection mode, which swaps the top bar, hides the navigation bar and slides in a bottom action
 * bar. Each dialog or sheet is driven by its own nullable state variable: an action sets the
 * variable to open the dialog, and clearing it back to null closes it. File operations go through
 * the view model or the app container's services, and their messages are shown as snackbars. After
 * renames, locks and other out-of-band changes, the list reloads silently.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import java.io.File

/**
 * The callbacks reach outside this screen: onAction gets the tapped entry, onOpen gets a folder
 * path, and onShare gets the editor route built for a path.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentsScreen(
    onAction: (FileEntry) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpen: (String) -> Unit = {},
    onShare: (String) -> Unit = {},
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // The factory lambda only runs when the owner has no RecentsViewModel yet. Later
    // recompositions get the existing instance, still bound to the container services captured at
    // that first creation.
    val viewModel: RecentsViewModel = viewModel(
        factory = ViewModelFactory {
            RecentsViewModel(
                container.storage,
                container.archiveExtractor,
                container.clipboard,
                container.recycleBin,
                container.fileOps,
                container.settings,
            )
        },
    )
    val state by viewModel.state.collectAsState()
    val deleteProgress by viewModel.deleteProgress.collectAsState()
    // While a delete is in progress, a progress sheet shows the item count as text. Its cancel
    // button calls cancelJob on the view model.
    deleteProgress?.let { DeleteProgressSheet(DeleteProgressState(it.count.toString(), it.toRecycleBin), viewModel::cancelJob) }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Each call launches its own coroutine because showSnackbar suspends until the snackbar is
    // dismissed. This way callers never wait, and messages queue on the shared host.
    fun toast(message: String) = scope.launch { snackbarHostState.showSnackbar(message) }

    // Each nullable variable below opens one sheet or dialog while it is non-null. They use
    // remember rather than rememberSaveable, so an open dialog is lost when the activity is
    // recreated, unlike viewMode.
    var menuEntry by remember { mutableStateOf<FileEntry?>(null) }
    var lockTargets by remember { mutableStateOf<List<String>?>(null) }
    var encryptTargets by remember { mutableStateOf<List<String>?>(null) }
    var renameEntry by remember { mutableStateOf<FileEntry?>(null) }
    var detailsEntry by remember { mutableStateOf<FileEntry?>(null) }
    var deleteEntry by remember { mutableStateOf<FileEntry?>(null) }
    var showBatchDelete by remember { mutableStateOf(false) }
    var archiveEntries by remember { mutableStateOf<List<FileEntry>?>(null) }
    var pathTargets by remember { mutableStateOf<List<String>?>(null) }
    var transferId by remember { mutableStateOf<String?>(null) }
    var viewMode by rememberSaveable { mutableStateOf(DefaultView.LIST) }
    val bookmarks by container.favorites.paths.collectAsState()
    val lockedPaths by container.vaultStore.lockedPaths.collectAsState()
    // Read once per composition lifetime and used as the prefix that formatEntryLocation strips
    // from parent folders.
    val homePath = remember { container.storage.homePath }

    // Enabled only in selection mode. There, Back clears the selection instead of leaving the
    // screen; otherwise the press falls through to the normal back handling.
    BackHandler(enabled = state.selectionMode) { viewModel.clearSelection() }

    // Keyed on selectionMode, so every toggle first runs onDispose, which resets the flag to
    // false, and then writes the new value. Leaving the screen also restores the navigation bar.
    DisposableEffect(state.selectionMode) {
        container.navigationEvents.navBarHidden.value = state.selectionMode
        onDispose { container.navigationEvents.navBarHidden.value = false }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Skip the first ON_RESUME and refresh on later ones.
        var skipNextResume = true
        // skipNextResume lives inside this effect, so a new lifecycle owner starts over with the
        // skip armed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (skipNextResume) {
                    skipNextResume = false
                    return@LifecycleEventObserver
                }
                viewModel.reload(silent = true)
            }
        }
        // addObserver replays the lifecycle events up to the current state. An owner that is
        // already resumed therefore sends ON_RESUME at once, and that is the event the flag
        // swallows.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The refresh gesture does nothing in selection mode, but the indicator still follows
    // state.refreshing.
    PullToRefreshBox(state.refreshing, { if (!state.selectionMode) viewModel.pullRefresh() }, modifier) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopBarContainer {
                    // In selection mode, the bar shows the count of selected ids plus clear and
                    // select-all actions. Otherwise it shows the title, a back button and the
                    // view-mode toggle.
                    if (state.selectionMode) {
                        TopAppBar(
                            title = {
                                Text(
                                    "${state.selectedIds.size} selected",
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            },
                            navigationIcon = {
                                IconButton(onClick = viewModel::clearSelection) {
                                    Icon(Icons.Filled.Close, contentDescription = "Clear selection")
                                }
                            },
                            actions = {
                                IconButton(onClick = viewModel::selectAll) {
                                    Icon(Icons.Filled.SelectAll, contentDescription = "Select all")
                                }
                            },
                            colors = topBarColors(),
                        )
                    } else {
                        TopAppBar(
                            title = { Text("Recents") },
                            navigationIcon = {
                                IconButton(onClick = onBack) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                                }
                            },
                            actions = {
                                ViewModeToggle(
                                    viewMode,
                                    { viewMode = it },
                                    Modifier.padding(end = Dimens.actionSpacing),
                                )
                            },
                            colors = topBarColors(),
                        )
                    }
                }
            },
            snackbarHost = {
                SnackbarHost(snackbarHostState, Modifier.padding(bottom = floatingNavClearance))
            },
            containerColor = MaterialTheme.colorScheme.background,
        ) { innerPadding ->
            Box(Modifier.fillMaxSize()) {
                // Loading takes precedence over the empty check, so the empty message never
                // flashes while the first load is still running.
                if (state.loading) {
                    Box(
                        Modifier.fillMaxSize().padding(innerPadding),
                        contentAlignment = Alignment.Center,
                    ) {
                        LoadingState("Finding recent files\u2026")
                    }
                } else if (state.items.isEmpty()) {
                    Box(
                        Modifier.fillMaxSize().padding(innerPadding),
                        contentAlignment = Alignment.Center,
                    ) {
                        EmptyState("No recent files", "Files you save or modify will show up here, newest first.")
                    }
                } else {
                    // In selection mode the last row needs 112dp of extra bottom room, otherwise
                    // floatingNavClearance, so the bottom bar never covers it.
                    val contentPadding = PaddingValues(
                        start = Dimens.screenPadding,
                        top = innerPadding.calculateTopPadding() + Dimens.itemSpacing,
                        end = Dimens.screenPadding,
                        bottom = innerPadding.calculateBottomPadding() +
                            (if (state.selectionMode) 112.dp else floatingNavClearance),
                    )
                    // A tap toggles selection in selection mode and opens the entry otherwise. A
                    // long press always calls toggleSelection, whatever the mode.
                    val onEntryClick: (FileEntry) -> Unit = { entry ->
                        if (state.selectionMode) {
                            viewModel.toggleSelection(entry.id)
                        } else {
                            onAction(entry)
                        }
                    }
                    when (viewMode) {
                        DefaultView.GRID, DefaultView.GALLERY -> {
                            val screenWidthDp = LocalConfiguration.current.screenWidthDp
                            // In GRID mode, each cell's width is the screen width minus both side
                            // paddings and the gaps between columns, divided by the column count.
                            // For example, with a 360dp screen, 16dp padding, 8dp spacing and 3
                            // columns: (360 − 32 − 16) / 3 = 104dp. The width never drops below
                            // 48dp.
                            val columns = gridColumnCount(screenWidthDp)
                            val cellSize = if (viewMode == DefaultView.GALLERY) {
                                GalleryDimens.tileSize
                            } else {
                                ((screenWidthDp.dp - Dimens.screenPadding * 2f - Dimens.itemSpacing * (columns - 1)) / columns)
                                    .coerceAtLeast(48.dp)
                            }
                            // GALLERY uses fixed-size tiles with adaptive columns, fitting as many
                            // as the width allows. GRID uses the computed column count, so tile
                            // width and column count agree.
                            LazyVerticalGrid(
                                columns = if (viewMode == DefaultView.GALLERY) {
                                    GridCells.Adaptive(GalleryDimens.tileSize)
                                } else {
                                    GridCells.Fixed(columns)
                                },
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = contentPadding,
                                verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                            ) {
                                // Keying by id keeps each tile's state attached to its entry when
                                // the list reorders after a reload. Ids must be unique, because
                                // lazy layouts reject duplicate keys.
                                items(state.items, key = { it.id }) { entry ->
                                    FileGridTile(
                                        item = entry,
                                        cellWidth = cellSize,
                                        selected = entry.id in state.selectedIds,
                                        onClick = { onEntryClick(entry) },
                                        onLongClick = { viewModel.toggleSelection(entry.id) },
                                    )
                                }
                            }
                        }
                        DefaultView.LIST, DefaultView.DETAILS -> {
                            // LIST and DETAILS share this column; the detailed flag only decides
                            // which row layout RecentListItem draws.
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = contentPadding,
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                itemsIndexed(state.items, key = { _, entry -> entry.id }) { _, entry ->
                                    RecentListItem(
                                        entry = entry,
                                        location = formatEntryLocation(entry, homePath),
                                        detailed = viewMode == DefaultView.DETAILS,
                                        selected = entry.id in state.selectedIds,
                                        selectionMode = state.selectionMode,
                                        onClick = { onEntryClick(entry) },
                                        onLongClick = { viewModel.toggleSelection(entry.id) },
                                        onMenuClick = { menuEntry = entry },
                                    )
                                }
                            }
                        }
                    }
                }

                // The offset lambdas return the bar's full height, so it slides in from just below
                // its resting place and slides back out the same way.
                AnimatedVisibility(
                    visible = state.selectionMode,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = innerPadding.calculateBottomPadding() + Dimens.selectionBarOffset),
                    enter = slideInVertically(AppMotion.spatial(), initialOffsetY = { it }) +
                        fadeIn(AppMotion.effects()),
                    exit = slideOutVertically(AppMotion.spatial(), targetOffsetY = { it }) +
                        fadeOut(AppMotion.effects()),
                ) {
                    // Rebuilt from items on each recomposition, so it keeps list order and drops
                    // any selected id that no longer matches a loaded entry.
                    val selected = state.items.filter { it.id in state.selectedIds }
                    SelectionActionBar(
                        onCopy = { viewModel.cutOrCopy(selected.map { it.path }, false) { toast(it) } },
                        onCut = { viewModel.cutOrCopy(selected.map { it.path }, true) { toast(it) } },
                        onDelete = { showBatchDelete = true },
                        onShare = { FileUris.share(context, selected) },
                        onCompress = {
                            if (selected.isNotEmpty()) {
                                // The selection stays active while the archive dialog is open. It
                                // is cleared only after the compression is queued.
                                archiveEntries = selected
                            }
                        },
                        onSendPaths = {
                            val paths = localPaths(selected)
                            if (paths.isEmpty()) {
                                // When no selected entry has an absolute path, a snackbar explains
                                // this and the selection stays as it was.
                                toast(context.getString(R.string.import_none))
                            } else {
                                viewModel.clearSelection()
                                pathTargets = paths
                            }
                        },
                        onLock = {
                            val paths = selected.filter { !it.isDirectory }.map { it.path }
                            viewModel.clearSelection()
                            if (paths.isEmpty()) {
                                toast("Select files to lock")
                            } else {
                                lockTargets = paths
                            }
                        },
                        onInvertSelection = viewModel::invertSelection,
                        // Only offered when every selected entry is a plain file.
                        onEncrypt = if (selected.isNotEmpty() && selected.all { !it.isDirectory }) {
                            {
                                // Paths come from the selected list computed during composition,
                                // so clearing the selection first does not empty them.
                                val paths = selected.map { it.path }
                                viewModel.clearSelection()
                                encryptTargets = paths
                            }
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }

    // Every action below first sets menuEntry to null so the sheet closes, then performs its work.
    menuEntry?.let { entry ->
        val onOpenLocation: (() -> Unit)? = entry.parentPath?.let { parent ->
            {
                menuEntry = null
                onOpen(parent)
            }
        }
        // Extraction is offered only for non-directory entries whose name isArchive accepts. It
        // hands the entry to onAction, just as Open does.
        val onBrowse: (() -> Unit)? = if (!entry.isDirectory && viewModel.isArchive(entry.name)) {
            {
                menuEntry = null
                onAction(entry)
            }
        } else {
            null
        }
        val isBookmarked = entry.path in bookmarks
        val isLocked = entry.path in lockedPaths
        // Matches the absolute-path rule in localPaths, so single-entry sending accepts the same
        // paths as the batch version.
        val onSendPaths: (() -> Unit)? = if (entry.path.startsWith("/")) {
            {
                menuEntry = null
                pathTargets = listOf(entry.path)
            }
        } else {
            null
        }
        EntryActionsSheet(
            entry,
            onOpen = {
                menuEntry = null
                onAction(entry)
            },
            onRename = {
                menuEntry = null
                renameEntry = entry
            },
            onCopy = {
                menuEntry = null
                container.clipboard.copy(listOf(entry.path))
                toast("Copied \"${entry.name}\". Open a folder and paste.")
            },
            onMove = {
                menuEntry = null
                container.clipboard.cut(listOf(entry.path))
                toast("Cut \"${entry.name}\". Open a folder and paste.")
            },
            onShare = {
                menuEntry = null
                FileUris.share(context, listOf(entry))
            },
            onDelete = {
                menuEntry = null
                deleteEntry = entry
            },
            onProperties = {
                menuEntry = null
                detailsEntry = entry
            },
            onOpenWith = {
                menuEntry = null
                if (!FileUris.openWith(context, entry)) {
                    // openWith returns false when no app can handle the entry, and only that case
                    // produces the snackbar.
                    toast("No app can open this file")
                }
            },
            onDismiss = { menuEntry = null },
            onExtract = onBrowse,
            onShowInFolder = onOpenLocation,
            isFavorite = isBookmarked,
            onToggleFavorite = {
                val bookmarked = entry.path in bookmarks
                menuEntry = null
                container.favorites.toggle(entry.path)
                toast(if (bookmarked) "Bookmark removed" else "Bookmarked")
            },
            onEncrypt = {
                menuEntry = null
                encryptTargets = listOf(entry.path)
            },
            isLocked = isLocked,
            onToggleLock = {
                val locked = entry.path in lockedPaths
                menuEntry = null
                if (locked) {
                    // Unlocking runs in a coroutine, so the snackbar appears before the unlock
                    // call has finished.
                    scope.launch { container.vaultStore.unlock(entry.path) }
                    toast("Unlocked \"${entry.name}\"")
                } else {
                    // Locking is not done here. Setting lockTargets hands the path to
                    // LockAndVaultHost, which runs the lock flow.
                    lockTargets = listOf(entry.path)
                }
            },
            onEdit = {
                menuEntry = null
                onShare(Routes.editor(entry.path))
            },
            onCreateShortcut = {
                menuEntry = null
                Shortcuts.create(context, entry.path, entry.name)
            },
            onSendTo = onSendPaths,
        )
    }

    pathTargets?.let { paths ->
        LocalPathsDialog(paths) { pathTargets = null }
    }

    // Receives both target lists together with callbacks to clear each one. It routes messages to
    // snackbars and reloads the list silently when it reports a change.
    LockAndVaultHost(
        lockTargets,
        encryptTargets,
        { lockTargets = null },
        { encryptTargets = null },
        { toast(it) },
        { viewModel.reload(silent = true) },
    )

    // Closing the properties sheet clears detailsEntry, which removes the sheet.
    detailsEntry?.let { entry ->
        PropertiesSheet(entry) { detailsEntry = null }
    }

    deleteEntry?.let { entry ->
        DeleteConfirmDialog(
            1,
            {
                deleteEntry = null
                // The single-entry delete uses the same deletePaths path as the batch delete, just
                // with one path.
                viewModel.deletePaths(listOf(entry.path)) { toast(it) }
            },
            { deleteEntry = null },
        )
    }

    renameEntry?.let { entry ->
        RenameDialog(
            entry,
            { newName ->
                renameEntry = null
                // Rename, reload and snackbar run in sequence within one coroutine. If rename
                // throws, the reload and message after it do not run.
                scope.launch {
                    container.fileOps.rename(entry.path, newName)
                    viewModel.reload(silent = true)
                    toast("Renamed to \"$newName\"")
                }
            },
            { renameEntry = null },
        )
    }

    if (showBatchDelete) {
        DeleteConfirmDialog(
            state.selectedIds.size,
            {
                showBatchDelete = false
                // Paths are recomputed when the user confirms, from the items and selectedIds
                // current at that moment, rather than when the dialog opened.
                val paths = state.items.filter { it.id in state.selectedIds }.map { it.path }
                viewModel.deletePaths(paths) { toast(it) }
            },
            { showBatchDelete = false },
        )
    }

    archiveEntries?.let { entries ->
        val defaultName = if (entries.size == 1) {
            // A single entry's name loses only its last extension: "photo.tar.gz" becomes
            // "photo.tar", while "README" has no dot and stays as it is. Several entries default
            // to "Archive".
            entries.first().name.substringBeforeLast('.', entries.first().name)
        } else {
            "Archive"
        }
        ShowArchiveCreationDialog(
            entries.size,
            defaultName,
            { request ->
                archiveEntries = null
                // The archive goes next to the first entry. File.parent is null for a path with no
                // parent segment, such as "notes.txt", and then the home path is used.
                val destParent = File(entries.first().path).parent ?: container.storage.homePath
                // Keeping the returned id lets TransferProgressHost follow this compression until
                // it clears the id.
                transferId = container.transferManager.enqueueCompress(
                    entries.map { it.path },
                    destParent,
                    request.archiveName,
                    request.password,
                    request.encryptFileNames,
                )
                viewModel.clearSelection()
            },
            { archiveEntries = null },
        )
    }

    // Shows progress only while transferId is set. Any error message from the transfer becomes a
    // snackbar.
    TransferProgressHost(transferId, { transferId = null }, onError = { toast(it) })
}

/**
 * Builds a short folder label relative to homePath. With home "/h", the parent "/h/a/b/c" gives
 * relative "a/b/c", which has three segments and becomes "…/b/c". The parent "/h/a" gives "a", and
 * "/h" itself gives "Internal storage". A missing or blank parent returns null, so no second line
 * is shown.
 */
private fun formatEntryLocation(entry: FileEntry, homePath: String): String? {
    val parentPath = entry.parentPath?.takeIf { it.isNotBlank() } ?: return null
    // Trimming slashes removes the separator left after the prefix, and any trailing slash, before
    // splitting.
    val relative = parentPath.removePrefix(homePath).trim('/')
    if (relative.isBlank()) return "Internal storage"
    // Empty segments from doubled slashes are dropped, so they are not counted toward the
    // two-segment limit.
    val segments = relative.split('/').filter { it.isNotBlank() }
    return if (segments.size <= 2) {
        segments.joinToString("/")
    } else {
        "\u2026/" + segments.takeLast(2).joinToString("/")
    }
}

/** A recent file's row: the details layout or the plain one, with its folder as the second line. */
@Composable
private fun RecentListItem(
    entry: FileEntry,
    location: String?,
    detailed: Boolean,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onMenuClick: () -> Unit,
) {
    if (detailed) {
        FileDetailsRow(entry, selected, selectionMode, onClick, onLongClick, onMenuClick, secondary = location)
    } else {
        FileRow(entry, selected, selectionMode, onClick, onLongClick, onMenuClick, secondary = location)
    }
}

/** The absolute paths of the entries that have one, in list order. */
private fun localPaths(entries: List<FileEntry>): List<String> =
    entries.map { it.path }.filter { it.startsWith("/") }

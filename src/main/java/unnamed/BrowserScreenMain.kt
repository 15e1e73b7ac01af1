/*
 * Shows one folder of the file browser as a Compose screen. A BrowserViewModel keyed by path and
 * instanceKey loads the entries, and flows from the app container (clipboard, bookmarks,
 * favorites, hidden files, tabs, transfers, billing) are collected as state. Taps and menu choices
 * only set local nullable or boolean state variables. Each one that is set makes a matching sheet
 * or dialog appear further down, and dismissing it clears the variable again. Paste, drop,
 * duplicate and compress hand their work to a transfer manager, whose id is kept in
 * activeTransferId so a progress sheet can follow it and reload the folder on completion.
 */
package unnamed

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Tab
import com.elmedor.fylofilemanager.data.fileops.ArchivePreviewReader
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BrowserScreen(
    path: String,
    onNavigate: (String) -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    onBack: () -> Unit,
    onFolderAction: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    instanceKey: String = "",
    onOpenDualPane: () -> Unit = {},
    isDualPane: Boolean = false,
    onDualPaneChange: (Boolean) -> Unit = {},
    onNavigateRoute: (String) -> Unit = {},
    onOpenExternal: (String, String) -> Unit = { _, _ -> },
) {
    val container = LocalAppContainer.current
    // The factory runs only when the current ViewModelStore has no model under this key. The key
    // joins path and instanceKey, so path /sdcard/DCIM with an empty instanceKey gives
    // browser_/sdcard/DCIM_. Each folder, and each instanceKey, therefore gets its own
    // BrowserViewModel with its own loading and selection.
    val viewModel: BrowserViewModel = viewModel(
        key = "browser_${path}_$instanceKey",
        factory = ViewModelFactory {
            BrowserViewModel(
                path, container.storage, container.settingsRepository, container.fileOperations,
                container.archiveExtractor, container.clipboard, container.recycleBin, container.folderViews, "",
            )
        }
    )
    val context = LocalContext.current
    // An empty ClipboardState is the initial value, so clipboardCount starts at 0 and the paste
    // button stays hidden until the flow emits.
    val clipboardState by container.clipboard.state.collectAsState(ClipboardState())
    val clipboardCount = clipboardState.items.size
    val state by viewModel.ui.collectAsState()
    val displaySettings by container.layoutSettings.state.collectAsState()
    val favoritePaths by container.favorites.paths.collectAsState(emptySet())
    val bookmarks by container.pinnedRepository.pins.collectAsState(emptyList())
    // Recomputed only when the bookmark list changes. The HashSet turns the many contains checks
    // below (toolbar label, pin toggle, options sheet) into constant-time lookups.
    val bookmarkedPaths = remember(bookmarks) { bookmarks.mapTo(HashSet()) { it.path } }
    val folderSettings by container.folderStyles.appearances.collectAsState(emptyMap())
    val isPremium by container.billing.isPremium.collectAsState()
    // Filled by the effect below and read only by the bookmarks sheet.
    var resolvedBookmarks by remember { mutableStateOf(emptyList<BookmarkItem>()) }
    val hiddenPaths by container.hiddenFiles.paths.collectAsState()
    val openSettings = rememberOpenSettingsAction()
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    stringResource(R.string.browser_title)
    val emptyFolderText = stringResource(R.string.browser_empty_folder)
    val permissionGrantedText = stringResource(R.string.permission_granted)
    val permissionDeniedText = stringResource(R.string.permission_denied)
    // remember without keys: the root is read once while this screen stays composed.
    val rootPath = remember { container.storage.externalRoot() }
    // Checked only once, when the screen enters composition, so a grant made while the screen
    // stays composed doesn't change this value.
    val hasStorageAccess = remember { StorageAccess.hasFullAccess(context) }
    val recentLimitText = stringResource(R.string.browser_recent_limit, 10)

    // Resolve bookmarks against the loaded entries off the main thread
    LaunchedEffect(bookmarks, state.items) {
        // An empty bookmark list skips the IO dispatch and clears any earlier result.
        if (bookmarks.isEmpty()) {
            resolvedBookmarks = emptyList()
        } else {
            // Entries already listed in this folder are reused. Only bookmarks outside it are
            // looked up with findEntry on the IO dispatcher. A null from both sources is kept here
            // and later dropped by mapNotNull in the bookmarks sheet.
            val entriesByPath = state.items.associateBy { it.path }
            resolvedBookmarks = withContext(Dispatchers.IO) {
                bookmarks.map { bookmark ->
                    BookmarkItem(bookmark, entriesByPath[bookmark.path] ?: container.storage.findEntry(bookmark.path))
                }
            }
        }
    }

    // The callback turns the permission result into a granted or denied snackbar.
    val requestPermission = rememberPermissionRequest { granted ->
        scope.launch { snackbarHostState.showSnackbar(if (granted) permissionGrantedText else permissionDeniedText) }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. Every ON_RESUME reloads
    // the listing, which picks up changes made while the screen was not resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.reloadCurrent()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from calling this screen's view model after
        // the screen has left composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Kept across configuration changes by rememberSaveable, unlike the plain remember flags
    // below, which reset.
    var isSearchActive by rememberSaveable { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showPathDialog by remember { mutableStateOf(false) }
    var showSortDialog by remember { mutableStateOf(false) }
    // Three states: null keeps the create sheet closed, and true or false opens it with that type
    // preselected.
    var createDialogIsFolder by remember { mutableStateOf<Boolean?>(null) }
    // The entry whose options sheet is open. The sheet's actions copy the entry into one of the
    // other entry slots below.
    var optionsEntry by remember { mutableStateOf<FileEntry?>(null) }
    var folderSettingsEntry by remember { mutableStateOf<FileEntry?>(null) }
    var renameEntry by remember { mutableStateOf<FileEntry?>(null) }
    var detailsEntry by remember { mutableStateOf<FileEntry?>(null) }
    var fileNameEntry by remember { mutableStateOf<FileEntry?>(null) }
    var showBatchRename by remember { mutableStateOf(false) }
    // A non-null list of paths opens the hide or encrypt dialog in HideAndEncryptDialogs, and the
    // dismiss callbacks set it back to null.
    var hideRequestPaths by remember { mutableStateOf<List<String>?>(null) }
    var encryptRequestPaths by remember { mutableStateOf<List<String>?>(null) }
    var archiveEntries by remember { mutableStateOf<List<FileEntry>?>(null) }
    var pathListPaths by remember { mutableStateOf<List<String>?>(null) }
    var deleteEntry by remember { mutableStateOf<FileEntry?>(null) }
    var inspectEntry by remember { mutableStateOf<FileEntry?>(null) }
    var showDeleteSelectedDialog by remember { mutableStateOf(false) }
    // Id of the transfer whose progress this screen follows. Paste, drop, duplicate and compress
    // set it, and finish or cancel clears it.
    var activeTransferId by remember { mutableStateOf<String?>(null) }
    var extractEntry by remember { mutableStateOf<FileEntry?>(null) }
    // Stays null until the ProtectedZipDialog returns a password. It is then passed to the extract
    // sheet.
    var extractPassword by remember { mutableStateOf<String?>(null) }
    var showBookmarks by remember { mutableStateOf(false) }
    val tabsState by container.tabRepository.state.collectAsState(TabsState())
    // Each folder opened here is the active tab's location (the first one seeds the tabs).
    LaunchedEffect(path) {
        container.tabRepository.ensureSeeded(path)
        container.tabRepository.updateActivePath(path)
    }
    // Pinned entries of this folder list first.
    LaunchedEffect(bookmarkedPaths) { viewModel.setPinnedPaths(bookmarkedPaths) }

    val dropTargetState = rememberDropTargetState()
    val transfers by container.transferManager.transfers.collectAsState()
    // A non-null message from the view model shows the delete progress sheet near the end of this
    // function.
    val deleteProgress by viewModel.messages.collectAsState()

    // Enabled only in selection mode, so outside it the back press falls through to the next
    // handler.
    BackHandler(state.isSelectionMode) { viewModel.clearSelection() }

    // Publishes selection mode to a shared flag in the container, so code outside this screen can
    // read it.
    LaunchedEffect(state.isSelectionMode) {
        container.selection.active.value = state.isSelectionMode
    }

    // Resets the shared flag when the screen leaves composition, so it doesn't stay true if the
    // screen goes away mid-selection.
    DisposableEffect(Unit) {
        onDispose { container.selection.active.value = false }
    }

    val storageRoot = remember { container.storage.externalRoot() }
    val isContentUri = remember(path) { path.startsWith("content://") }
    // The root gets the internal storage label. A content URI takes its last path segment,
    // decoded: for a tree segment such as primary:Download/Music, the text after the last ':' is
    // Download/Music and after the last '/' is Music. A plain path uses File.name, and "/" has an
    // empty name, so it gets the root folder label.
    val title = if (path == storageRoot) {
        stringResource(R.string.internal_storage)
    } else if (isContentUri) {
        val lastPathSegment = Uri.parse(path).lastPathSegment
        val segment = Uri.decode(lastPathSegment ?: "")
        segment.substringAfterLast(':').substringAfterLast('/')
            .ifBlank { stringResource(R.string.storage_document) }
    } else {
        File(path).name.ifBlank { stringResource(R.string.root_folder) }
    }

    // APK, XAPK, APKS and APKM files go to the app's own installer when the settings choose it;
    // the system installer's result comes back through XapkInstaller's status receiver.
    var installJob by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // Non-null while the installer reports progress. It drives the progress sheet below until a
    // status marked finished arrives.
    var installStatus by remember { mutableStateOf<InstallStatus?>(null) }
    // The checks run in order. A supported archive goes to the extract sheet before the package
    // check, so a name passing both opens for extraction. Packages reach XapkInstaller only when
    // the settings choose the FYLO installer. Everything else goes to onOpenFile.
    val openEntry: (FileEntry) -> Unit = { entry ->
        val isPackage = entry.name.endsWith(".apk", ignoreCase = true) || XapkInstaller.isBundleFileName(entry.name)
        // Archives open in the extract sheet.
        if (entry.category == FileCategory.ARCHIVE && viewModel.isSupportedArchive(entry.name)) {
            extractEntry = entry
        } else if (isPackage && container.settingsRepository.currentSettings.apkInstaller == ApkInstaller.FYLO) {
            // Cancelling the previous job first leaves only one install whose callback writes
            // installStatus.
            installJob?.cancel()
            installJob = scope.launch {
                XapkInstaller.install(context, entry.path) { status ->
                    installStatus = status
                    // A finished status is shown as a snackbar, and the sheet below hides because
                    // the status is finished.
                    if (status.finished) scope.launch { snackbarHostState.showSnackbar(status.message) }
                }
            }
        } else {
            onOpenFile(entry)
        }
    }
    // Shown only while the status is unfinished. The first lambda cancels the install job and
    // clears the status. The second only clears the status, which hides the sheet without touching
    // the job.
    installStatus?.takeIf { !it.finished }?.let { status ->
        OperationSheet(ProgressKind.COPY, status.message, null, status.fraction, {
            installJob?.cancel()
            installStatus = null
        }, { installStatus = null })
    }

    // A folder tree granted through the system picker opens in the browser.
    val openTreePicker = rememberStorageTreePicker { result ->
        result.onSuccess { uri -> onNavigate(uri.toString()) }
            .onFailure { e -> scope.launch { snackbarHostState.showSnackbar(e.message ?: "Couldn't open the folder") } }
    }
    // Copy/move requests wait here until their conflicts are checked (see ConflictGateHost below).
    val conflictGate = rememberConflictGate()
    // Paths waiting for the tag picker. Null keeps the picker closed.
    var tagRequestPaths by remember { mutableStateOf<List<String>?>(null) }
    // Rebuilt on each recomposition from the selected ids. An id whose entry is no longer listed
    // drops out.
    val selectedEntries = state.items.filter { state.selected.contains(it.id) }

    Scaffold(
        modifier = modifier,
        topBar = {
            Column {
                // In selection mode the title shows how many entries are selected instead of the
                // folder name.
                TopAppBar(
                    title = {
                        Text(
                            if (state.isSelectionMode) stringResource(R.string.selected_count, state.selected.size) else title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    navigationIcon = {
                        // In selection mode the navigation button ends the selection instead of
                        // leaving the folder.
                        if (state.isSelectionMode) {
                            IconButton(onClick = { viewModel.clearSelection() }) {
                                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
                            }
                        } else {
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_navigation))
                            }
                        }
                    },
                    actions = {
                        IconButton(onClick = { showPathDialog = true }) {
                            Icon(Icons.Default.Edit, contentDescription = "Go to path")
                        }
                        IconButton(onClick = { showMenu = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.cd_toolbar_menu))
                        }
                    },
                    colors = topBarColors(),
                )
                // A tap on a crumb opens that folder; a long press opens the path dialog.
                BreadcrumbBar(path, onNavigate, { showPathDialog = true })
                // A tapped tab opens its folder; the new-tab chip opens this folder in another tab.
                BrowserTabStrip(
                    tabsState.tabs,
                    tabsState.activeTabId,
                    rootPath,
                    { id ->
                        tabsState.tabs.firstOrNull { it.id == id }?.let { tab ->
                            scope.launch {
                                // selectTab is awaited before navigating, so the tab is already
                                // active when the effect for the new path writes its location.
                                container.tabRepository.selectTab(id)
                                onNavigate(tab.path)
                            }
                        }
                    },
                    { id -> scope.launch { container.tabRepository.closeTab(id) } },
                    { scope.launch { container.tabRepository.openTab(path) } },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (!state.isSelectionMode) {
                // The whole button column is hidden during selection, when the bottom toolbar
                // takes over.
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                    // Paste is offered while the clipboard holds items; cut items are moved.
                    if (clipboardCount > 0) {
                        // The paste goes first to the conflict gate as a request whose destination
                        // is this folder. isMove carries over whether the clipboard items were
                        // cut.
                        ExtendedFloatingActionButton(
                            onClick = {
                                conflictGate.request = TransferRequest(clipboardState.items, path, clipboardState.isMove)
                            },
                            icon = { Icon(Icons.Default.ContentPaste, contentDescription = null) },
                            text = { Text(if (clipboardState.isMove) "Move here ($clipboardCount)" else "Paste ($clipboardCount)") },
                        )
                    }
                    // Opens the create sheet with "folder" preselected.
                    FloatingActionButton(onClick = { createDialogIsFolder = true }) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.si_fabDescription))
                    }
                }
            }
        },
        bottomBar = {
            if (state.isSelectionMode) {
                // Each toolbar action works on selectedEntries or the view model's selection. The
                // results come back as snackbar messages.
                SelectionToolbar(
                    onCopy = {
                        viewModel.cutOrCopy(false) { _, message -> scope.launch { snackbarHostState.showSnackbar(message) } }
                    },
                    onMove = {
                        viewModel.cutOrCopy(true) { _, message -> scope.launch { snackbarHostState.showSnackbar(message) } }
                    },
                    onDelete = { showDeleteSelectedDialog = true },
                    onShare = { FileUris.share(context, selectedEntries) },
                    onCompress = { archiveEntries = selectedEntries },
                    onTag = {
                        tagRequestPaths = selectedEntries.map { it.path }
                    },
                    onLock = {
                        // Only files can be locked; folders in the selection are dropped.
                        val paths = selectedEntries.filter { !it.isDirectory }.map { it.path }
                        viewModel.clearSelection()
                        if (paths.isEmpty()) {
                            // The selection has already been cleared at this point, so the user
                            // has to select files again.
                            scope.launch { snackbarHostState.showSnackbar("Select files to lock") }
                        } else {
                            encryptRequestPaths = paths
                        }
                    },
                    onSelectAll = { viewModel.selectAll() },
                    modifier = Modifier.fillMaxWidth().padding(Spacing.medium),
                    onBatchRename = { showBatchRename = true },
                    // Unpinning is offered only when every selected item is already pinned.
                    onOptional = {
                        val paths = selectedEntries.map { it.path }
                        val unpin = paths.isNotEmpty() && paths.all { bookmarkedPaths.contains(it) }
                        val entries = selectedEntries
                        viewModel.clearSelection()
                        scope.launch {
                            // unpin takes paths and pin takes the FileEntry objects. The snackbar
                            // is launched separately, so its wait until dismissal doesn't hold up
                            // the repository call.
                            if (unpin) container.pinnedRepository.unpin(paths) else container.pinnedRepository.pin(entries)
                        }
                        scope.launch {
                            // For example, three selected items that are all pinned give "Unpinned
                            // 3 item(s)".
                            snackbarHostState.showSnackbar(if (unpin) "Unpinned ${paths.size} item(s)" else "Pinned ${paths.size} item(s) to top")
                        }
                    },
                    optionalLabel = if (selectedEntries.isNotEmpty() && selectedEntries.all { bookmarkedPaths.contains(it.path) }) "Unpin from top" else "Pin to top",
                )
            }
        },
    ) { innerPadding ->
        RefreshableBox(state.loading, { viewModel.reloadCurrent() }, Modifier.padding(innerPadding), !state.isSelectionMode, true) {
            // The first true branch wins, so the restricted-folder state beats the permission
            // prompt, which beats a plain error, which beats the empty text. Any non-empty listing
            // falls through to BrowserContent.
            when {
                // Android/data and obb can't be listed by apps: offer Shizuku, root or the system
                // picker instead of an empty or failed listing.
                PathRules.isAllowed(path) && state.items.isEmpty() && !state.loading &&
                    (state.error != null || PathRules.isListingExpected(path)) -> RestrictedFolderState(
                    onRetry = { viewModel.reloadCurrent() },
                    path = path,
                    onDiagnosticsCopied = { scope.launch { snackbarHostState.showSnackbar("Diagnostics copied") } },
                    canUseShizuku = container.shizukuManager.isSupported,
                    onAlternativeAccess = openTreePicker,
                )
                // Without storage access the folder lists nothing: ask for it (all-files access on
                // Android 11 and later, the storage permission before).
                !hasStorageAccess && !isContentUri && state.items.isEmpty() && !state.loading -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(Spacing.large),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    // Reuses the permission-denied text as the explanation above the grant button.
                    Text(permissionDeniedText)
                    Button(onClick = {
                        if (android.os.Build.VERSION.SDK_INT >= 30) FileUris.requestAllFilesAccess(context) else requestPermission()
                    }) { Text(stringResource(R.string.internal_storage)) }
                }
                // An error is shown full-screen only when nothing is listed. With entries still
                // present, the list stays visible.
                state.error != null && state.items.isEmpty() -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(Spacing.large),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    Text(text = state.error ?: "")
                    TextButton(onClick = { viewModel.reloadCurrent() }) { Text(stringResource(R.string.retry)) }
                }
                // Waiting for loading to end keeps the empty-folder text from showing while the
                // listing is still in progress.
                state.items.isEmpty() && !state.loading -> Text(
                    text = emptyFolderText,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> BrowserContent(
                    state,
                    // In selection mode a tap toggles the entry; otherwise folders are entered and
                    // files opened.
                    onSelect = { entry ->
                        if (state.isSelectionMode) {
                            // In selection mode every tap toggles, folders included, so no
                            // navigation happens until the selection ends.
                            viewModel.toggleSelection(entry.id)
                        } else if (entry.isDirectory) {
                            onNavigate(entry.path)
                        } else {
                            openEntry(entry)
                        }
                    },
                    // A long press starts (or extends) the selection.
                    onLongPress = { entry -> viewModel.toggleSelection(entry.id) },
                    onMenu = { entry -> optionsEntry = entry },
                    contentPadding = PaddingValues(bottom = 96.dp),
                    onSelectionChange = { ids -> viewModel.setSelectedIds(ids) },
                )
            }
        }
    }

    // Runs once the gate has the user's conflict decisions, and enqueues a move or copy with them.
    // The returned id makes this screen follow the transfer's progress.
    ConflictGateHost(conflictGate) { request, decisions ->
        activeTransferId = container.transferManager.enqueueTransfer(
            if (request.isMove) TransferKind.MOVE else TransferKind.COPY, request.sources, request.destination, decisions,
        )
        // Cut items are moved once; copied items stay on the clipboard for further pastes.
        if (request.isMove) container.clipboard.clear()
    }

    // Dismissing the tag picker also ends the selection the tags were chosen for.
    tagRequestPaths?.let { paths ->
        TagPickerSheet(paths) {
            tagRequestPaths = null
            viewModel.clearSelection()
        }
    }

    // A dropped item starts a transfer that is followed through the same activeTransferId as a
    // paste.
    DropTargetEffect(dropTargetState) { event, extras ->
        activeTransferId = container.transfers.startDrop(event, extras)
    }

    // Looked up on each recomposition. If the id is no longer in the transfer list, nothing below
    // is shown.
    val activeTransfer = transfers.firstOrNull { it.id == activeTransferId }
    if (activeTransferId != null && activeTransfer != null) {
        // Restarts whenever the status changes. Only a finished transfer shows a result, and only
        // COMPLETED reloads the folder; a failure shows its error, or a default text when there is
        // none.
        LaunchedEffect(activeTransfer.status) {
            if (activeTransfer.isFinished) {
                when (activeTransfer.status) {
                    TransferStatus.COMPLETED -> {
                        scope.launch { snackbarHostState.showSnackbar("Done") }
                        viewModel.reloadCurrent()
                    }
                    TransferStatus.FAILED -> {
                        scope.launch { snackbarHostState.showSnackbar(activeTransfer.error ?: "Transfer failed") }
                    }
                    else -> {}
                }
                // Keep the finished banner visible briefly before hiding it
                delay(450L)
                // Clearing the id ends tracking, which removes this effect and lets a later
                // transfer take its place.
                activeTransferId = null
            }
        }
        if (!activeTransfer.isFinished) {
            // Compressing reuses the copy progress kind and is told apart only by its label.
            val kind = if (activeTransfer.type == TransferKind.MOVE) ProgressKind.MOVE else ProgressKind.COPY
            val label = when (activeTransfer.type) {
                TransferKind.MOVE -> "Moving\u2026"
                TransferKind.COMPRESS -> "Compressing\u2026"
                else -> "Copying\u2026"
            }
            // Joins the transfer label, the bytes moved and the total bytes. For example, label
            // photos gives "photos · " followed by the two formatted sizes with " / " between
            // them.
            val detail = activeTransfer.label + " \u00b7 " + FormatHelper.formatFileSize(activeTransfer.movedBytes) +
                " / " + FormatHelper.formatFileSize(activeTransfer.totalBytes)
            // With a total of 0 bytes the sheet gets null instead of a fraction, so no progress is
            // computed from a zero total.
            val progress = if (activeTransfer.totalBytes > 0L) activeTransfer.progress else null
            OperationSheet(
                kind,
                label,
                detail,
                progress,
                {
                    // The first lambda cancels the transfer and stops tracking it. The second only
                    // stops tracking, so the transfer keeps running without a sheet.
                    container.transferManager.cancelTransfer(activeTransfer.id)
                    activeTransferId = null
                },
                { activeTransferId = null },
            )
        }
    }

    // Dismissing the delete sheet consumes the message, so the sheet doesn't come back on the next
    // recomposition.
    deleteProgress?.let { message ->
        OperationSheet(ProgressKind.DELETE, message, null, null, { viewModel.consumeStatusMessage() })
    }

    // Every menu action first sets showMenu to false, so the sheet closes before its action runs.
    if (showMenu) {
        val refreshAction = ActionItem(
            icon = Icons.Default.Refresh,
            label = stringResource(R.string.menu_refresh),
            action = {
                showMenu = false
                viewModel.reloadCurrent()
            },
        )
        // Offers close or open depending on isDualPane. Opening also calls onOpenDualPane after
        // reporting the change.
        val dualPaneAction = if (isDualPane) {
            ActionItem(
                icon = Icons.Default.VerticalSplit,
                label = stringResource(R.string.menu_close_split),
                action = {
                    showMenu = false
                    onDualPaneChange(false)
                },
            )
        } else {
            ActionItem(
                icon = Icons.Default.VerticalSplit,
                label = stringResource(R.string.menu_open_split),
                action = {
                    showMenu = false
                    onDualPaneChange(true)
                    onOpenDualPane()
                },
            )
        }
        val viewOptionsAction = ActionItem(
            icon = Icons.Default.Tune,
            label = stringResource(R.string.menu_view_options),
            action = {
                showMenu = false
                showSortDialog = true
            },
        )
        // After onFolderAction, this folder's own entry is looked up off the main thread and opens
        // the properties sheet. A null from findEntry leaves the sheet closed.
        val folderAction = ActionItem(
            icon = Icons.Default.Info,
            label = stringResource(R.string.menu_folder_action),
            action = {
                showMenu = false
                onFolderAction(path)
                // "Folder info" shows this folder's properties: contents, size, dates, access.
                scope.launch { detailsEntry = withContext(Dispatchers.IO) { container.storage.findEntry(path) } }
            },
        )
        // The layout steps through list, details, grid and gallery; the label names the next one.
        val nextViewMode = DefaultView.entries[(state.viewMode.ordinal + 1) % DefaultView.entries.size]
        // The modulo wraps from the last entry back to the first: with n entries, ordinal n-1
        // gives (n-1+1) % n = 0. The label title-cases the enum name, so a name such as GRID reads
        // "View: Grid".
        val viewModeAction = ActionItem(
            icon = Icons.Default.GridView,
            label = "View: " + nextViewMode.name.lowercase().replaceFirstChar { it.uppercase() },
            action = {
                showMenu = false
                viewModel.setViewMode(nextViewMode)
            },
        )
        // Writes the inverted value to the settings repository rather than to the view model.
        val hiddenFilesAction = ActionItem(
            icon = Icons.Default.Visibility,
            label = if (state.showHidden) "Hide hidden files" else "Show hidden files",
            action = {
                showMenu = false
                scope.launch { container.settingsRepository.setShowHidden(!state.showHidden) }
            },
        )
        // takeIf gives null when state.bookmarksMenu is false, and listOfNotNull then leaves the
        // bookmarks item out.
        GroupedActionSheet(
            listOfNotNull(
                refreshAction,
                dualPaneAction,
                viewOptionsAction,
                viewModeAction,
                hiddenFilesAction,
                folderAction,
                // Settings' "Bookmarks menu" switch lists this item.
                ActionItem(Icons.Default.Bookmarks, stringResource(R.string.bookmarks_title), action = {
                    showMenu = false
                    showBookmarks = true
                }).takeIf { state.bookmarksMenu },
                ActionItem(Icons.Default.Tab, stringResource(StringIds.tabs), action = {
                    showMenu = false
                    onNavigateRoute("tabs")
                }),
                ActionItem(
                    icon = Icons.Default.SelectAll,
                    label = stringResource(R.string.menu_select_all),
                    action = {
                        showMenu = false
                        viewModel.selectAll()
                    },
                ),
            ),
            { showMenu = false },
        )
    }

    // Sort and grouping changes go straight to the view model through method references. Only the
    // close lambda touches local state.
    if (showSortDialog) {
        SortDialog(
            state.sort,
            state.grouping,
            viewModel::setSort,
            viewModel::setGrouping,
            { showSortDialog = false },
        )
    }

    // isFolder is only the starting choice. The confirm callback gets asFolder, which the sheet
    // may have changed.
    createDialogIsFolder?.let { isFolder ->
        CreateSheet(
            { createDialogIsFolder = null },
            { name, asFolder ->
                createDialogIsFolder = null
                // Only failures reach the user. A successful create shows no message.
                viewModel.create(name, asFolder) { ok, message ->
                    if (!ok) scope.launch { snackbarHostState.showSnackbar(message) }
                }
            },
            isFolder,
        )
    }

    // The second lambda leaves the dialog for the storage picker route instead of a typed path.
    if (showPathDialog) {
        PathInputDialog(
            path,
            { newPath ->
                showPathDialog = false
                onNavigate(newPath)
            },
            {
                showPathDialog = false
                onNavigateRoute("storage_picker")
            },
            { showPathDialog = false },
        )
    }

    // Each optional action is null when it doesn't apply, and a null callback is passed as such to
    // the sheet. Most file actions require entry.source to be EntryKind.FILE. Shortcut and folder
    // settings depend only on isDirectory.
    optionsEntry?.let { entry ->
        val isFile = entry.source == EntryKind.FILE
        val onRename: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                renameEntry = entry
            }
        } else null
        val onCopy: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                container.clipboard.copy(listOf(entry.path))
            }
        } else null
        val onCut: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                container.clipboard.cut(listOf(entry.path))
            }
        } else null
        val onDelete: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                deleteEntry = entry
            }
        } else null
        // Offered only for non-folder entries whose name maps to a category that CategoryRouter
        // routes to a group.
        val onOpenInViewer: (() -> Unit)? = if (isFile && !entry.isDirectory && CategoryRouter.toGroup(CategoryMatcher.categoryOf(entry.name, false)) != null) {
            {
                optionsEntry = null
                onOpenFile(entry)
            }
        } else null
        val isFavorite = favoritePaths.contains(entry.path)
        val isBookmarked = bookmarkedPaths.contains(entry.path)
        // Queried once per entry through remember. The shortcut id is "path:" plus the path, so
        // /sdcard/Download looks for path:/sdcard/Download among the pinned shortcuts.
        val hasShortcut = remember(entry) { ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED).any { it.id == "path:${entry.path}" } }
        val onToggleShortcut: (() -> Unit)? = if (entry.isDirectory) {
            {
                optionsEntry = null
                scope.launch {
                    // The check reads the pinned shortcuts as queried when this options sheet opened.
                    if (hasShortcut) {
                        // An app can't remove a pinned shortcut from the launcher, so removal is
                        // done by disabling it under the same id.
                        ShortcutManagerCompat.disableShortcuts(context, listOf("path:${entry.path}"), null)
                    } else {
                        Shortcuts.create(context, entry.path, entry.name)
                    }
                }
            }
        } else null
        val onFolderSettings: (() -> Unit)? = if (entry.isDirectory) {
            {
                optionsEntry = null
                // Without premium the action sends the user to the premium route instead of
                // opening the appearance sheet.
                if (isPremium) {
                    folderSettingsEntry = entry
                } else {
                    onNavigateRoute("premium")
                }
            }
        } else null
        val showPremiumBadge = !isPremium
        val onEncrypt: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                encryptRequestPaths = listOf(entry.path)
            }
        } else null
        val isHidden = hiddenPaths.contains(entry.path)
        // Unhiding happens at once. Hiding goes through the confirmation in HideAndEncryptDialogs.
        val onToggleHidden: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                // Reads hiddenPaths again at click time rather than the isHidden value captured
                // above.
                if (hiddenPaths.contains(entry.path)) {
                    scope.launch { container.hiddenFiles.unhide(entry.path) }
                } else {
                    hideRequestPaths = listOf(entry.path)
                }
            }
        } else null
        // Offered only for non-folder files that the inspector reports it can handle.
        val onInspect: (() -> Unit)? = if (isFile && !entry.isDirectory && container.fileInspector.canInspect(entry.path)) {
            {
                optionsEntry = null
                inspectEntry = entry
            }
        } else null
        val onSaveCopy: (() -> Unit)? = if (isFile) {
            {
                optionsEntry = null
                fileNameEntry = entry
            }
        } else null
        val onShowPath: (() -> Unit)? = if (entry.path.startsWith("/")) {
            {
                optionsEntry = null
                pathListPaths = listOf(entry.path)
            }
        } else null
        // The positional lambdas are open, share, properties, open-with and dismiss, in that
        // order. The duplicate action copies into the entry's parent folder, or into this folder
        // when the path has no parent, with no conflict decisions. Copy-path puts the raw path on
        // the system clipboard.
        EntryOptionsSheet(
            entry,
            {
                optionsEntry = null
                if (entry.isDirectory) onNavigate(entry.path) else onOpenFile(entry)
            },
            onRename,
            onCopy,
            onCut,
            {
                optionsEntry = null
                FileUris.share(context, listOf(entry))
            },
            onDelete,
            {
                optionsEntry = null
                detailsEntry = entry
            },
            {
                optionsEntry = null
                FileUris.openWith(context, entry)
            },
            { optionsEntry = null },
            onOpenInViewer,
            isFavorite = isFavorite,
            onToggleFavorite = {
                optionsEntry = null
                scope.launch {
                    // Membership is checked at click time, so the same action adds or removes the
                    // favorite.
                    if (favoritePaths.contains(entry.path)) {
                        container.favorites.remove(entry.path)
                    } else {
                        container.favorites.add(entry.path)
                    }
                }
            },
            isBookmarked = isBookmarked,
            onToggleBookmark = {
                optionsEntry = null
                scope.launch {
                    // Pinning stores the whole entry and unpinning only needs the path, just as in
                    // the selection toolbar.
                    if (bookmarkedPaths.contains(entry.path)) {
                        container.pinnedRepository.unpin(listOf(entry.path))
                    } else {
                        container.pinnedRepository.pin(listOf(entry))
                    }
                }
            },
            hasShortcut = hasShortcut,
            onToggleShortcut = onToggleShortcut,
            onFolderSettings = onFolderSettings,
            showPremiumBadge = showPremiumBadge,
            onEncrypt = onEncrypt,
            isHidden = isHidden,
            onToggleHidden = onToggleHidden,
            onInspect = onInspect,
            onSaveCopy = onSaveCopy,
            onCompress = {
                optionsEntry = null
                archiveEntries = listOf(entry)
            },
            onExtract = {
                optionsEntry = null
                extractEntry = entry
            },
            onDuplicate = {
                optionsEntry = null
                activeTransferId = container.transferManager.enqueueTransfer(TransferKind.COPY, listOf(entry.path), File(entry.path).parent ?: path, emptyMap())
            },
            onCopyPath = {
                optionsEntry = null
                clipboardManager.setText(AnnotatedString(entry.path))
            },
            onShowPath = onShowPath,
        )
    }

    // A ZIP with encrypted entries asks for its password before the extract sheet opens.
    extractEntry?.let { entry ->
        val encrypted by androidx.compose.runtime.produceState<Boolean?>(null, entry.path) {
            // The value stays null until the preview is read, and neither dialog shows in the
            // meantime. A failed read counts as not encrypted, and a null encrypted count counts
            // as zero.
            value = ArchivePreviewReader().readPreview(entry.path).getOrNull()?.let { (it.encryptedEntryCount ?: 0) > 0 } ?: false
        }
        // Closing clears the password too, so the next archive starts without one.
        val close = {
            extractEntry = null
            extractPassword = null
        }
        when {
            // An encrypted archive shows the password dialog until a password is entered. After
            // that the next branch opens the extract sheet with it.
            encrypted == true && extractPassword == null -> ProtectedZipDialog(entry.name, { extractPassword = it }, close)
            // When extraction finishes, the sheet closes and the browser navigates to the output
            // location it returns.
            encrypted != null -> ExtractSheetHost(entry, { output -> close(); onNavigate(output) }, close, extractPassword)
        }
    }

    if (showBookmarks) {
        // Only bookmarks whose entry resolved are listed. The others are dropped by mapNotNull.
        androidx.compose.material3.ModalBottomSheet(onDismissRequest = { showBookmarks = false }) {
            BookmarksDrawerSheet(
                true,
                resolvedBookmarks.mapNotNull { it.entry },
                { entry ->
                    showBookmarks = false
                    // Files go through openEntry, so archives and packages from a bookmark get the
                    // same handling as in the folder list.
                    if (entry.isDirectory) onNavigate(entry.path) else openEntry(entry)
                },
                { entry ->
                    showBookmarks = false
                    // A long press on a bookmark opens the same options sheet as in the folder
                    // list.
                    optionsEntry = entry
                },
            )
        }
    }

    // Lists the requested paths, and dismissing the dialog clears them.
    pathListPaths?.let { paths ->
        PathListDialog(paths, { pathListPaths = null })
    }

    // Takes both request lists and their clear callbacks, a snackbar callback and a reload for
    // after a change. Encryption hands off to the encrypt route with the chosen paths.
    HideAndEncryptDialogs(
        hideRequestPaths,
        encryptRequestPaths,
        { hideRequestPaths = null },
        { encryptRequestPaths = null },
        { message -> scope.launch { snackbarHostState.showSnackbar(message) } },
        { viewModel.reloadCurrent() },
        onEncrypt = { onNavigateRoute(Routes.encrypt(it)) },
    )

    archiveEntries?.let { entries ->
        val archiveName = if (entries.size == 1) {
            // A single entry keeps its name without the last extension: photos.tar.gz gives
            // photos.tar, and README, which has no dot, stays README through the fallback
            // argument. Several entries get "Archive".
            entries.first().name.substringBeforeLast('.', entries.first().name)
        } else {
            "Archive"
        }
        ShowArchiveCreationDialog(
            entries.size,
            archiveName,
            { options ->
                archiveEntries = null
                // The archive is written into the folder being shown. The returned id lets the
                // progress sheet follow the compression.
                activeTransferId = container.transferManager.enqueueCompress(
                    entries.map { it.path }, path, options.archiveName, options.password, options.encryptFileNames,
                )
                // The selection is cleared only after the job is enqueued, since the entries list
                // was captured when the dialog opened.
                viewModel.clearSelection()
            },
            { archiveEntries = null },
        )
    }

    // A folder with no saved style starts from a default FolderAppearance. Each change is saved at
    // once through the folder style store.
    folderSettingsEntry?.let { entry ->
        FolderAppearanceSheet(
            entry.name,
            folderSettings[entry.path] ?: FolderAppearance(),
            { settings -> scope.launch { container.folderStyles.setAppearance(entry.path, settings) } },
            { folderSettingsEntry = null },
        )
    }

    if (showBatchRename) {
        // Only selected files are renamed. Selected folders are left out of both the preview names
        // and the rename.
        val selectedFiles = state.items.filter { state.selected.contains(it.id) && !it.isDirectory }
        val names = selectedFiles.map { it.name }
        BatchRenameDialog(
            names,
            { find, replace ->
                showBatchRename = false
                // The result message is shown as a snackbar whether the rename succeeded or not.
                viewModel.batchRename(selectedFiles.map { it.path }, find, replace) { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
            },
            { showBatchRename = false },
        )
    }

    fileNameEntry?.let { entry ->
        RenameDialog(
            entry,
            { newName ->
                fileNameEntry = null
                // The copy runs on the IO dispatcher. File.copyTo does not overwrite by default
                // and throws when the target name already exists, so that case ends in the failure
                // snackbar.
                scope.launch(Dispatchers.IO) {
                    // The copy is written beside the original under the new name.
                    runCatching { File(entry.path).copyTo(File(File(entry.path).parentFile, newName)) }
                        .onFailure { e -> scope.launch { snackbarHostState.showSnackbar(e.message ?: "Couldn't save the copy") } }
                    // Reloads whether or not the copy succeeded.
                    viewModel.reloadCurrent()
                }
            },
            { fileNameEntry = null },
        )
    }

    // The inspector's change callback reloads the folder so edits show in the listing.
    inspectEntry?.let { entry ->
        FileInspectorDialog(
            entry.path,
            container.fileInspector,
            { inspectEntry = null },
            { viewModel.reloadCurrent() },
        )
    }

    // Renames through the view model. Only a failed rename shows a message.
    renameEntry?.let { entry ->
        RenameDialog(
            entry,
            { newName ->
                renameEntry = null
                viewModel.rename(entry.path, newName) { ok, message ->
                    if (!ok) scope.launch { snackbarHostState.showSnackbar(message) }
                }
            },
            { renameEntry = null },
        )
    }

    // Shows the properties of an entry set from the options sheet or the folder info action.
    detailsEntry?.let { entry ->
        PropertiesSheet(entry, { detailsEntry = null })
    }

    // Deletes just this one path, so the confirm dialog is given a count of 1.
    deleteEntry?.let { entry ->
        DeleteConfirmDialog(
            1,
            {
                deleteEntry = null
                viewModel.deletePaths(listOf(entry.path)) { _, message -> scope.launch { snackbarHostState.showSnackbar(message) } }
            },
            { deleteEntry = null },
        )
    }

    // The count shown is the size of the selection, and deleteSelected works on the view model's
    // own selection.
    if (showDeleteSelectedDialog) {
        DeleteConfirmDialog(
            state.selected.size,
            {
                showDeleteSelectedDialog = false
                viewModel.deleteSelected { _, message -> scope.launch { snackbarHostState.showSnackbar(message) } }
            },
            { showDeleteSelectedDialog = false },
        )
    }
}

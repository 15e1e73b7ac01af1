/*
 * Shows one category's files from a CategoryFilesViewModel: the screen collects its uiState and
 * deleteState, and picks one of four bodies (a loading state, the folder list, an empty message,
 * or grouped file rows). The remembered local state covers only UI choices: which dropdown is
 * open, the paths waiting for delete confirmation, and the entry being renamed. Every change to
 * files goes through the view model, and its callbacks report back through the snackbar. The top
 * bar swaps between a selection bar and a normal bar depending on whether any id is selected.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** The sort choices of the category list's sort menu. */
private val categorySorts = listOf(
    "Newest first" to FileSort(SortField.DATE_MODIFIED, SortDirection.DESC, foldersFirst = false),
    "Oldest first" to FileSort(SortField.DATE_MODIFIED, SortDirection.ASC, foldersFirst = false),
    "Name" to FileSort(SortField.NAME, SortDirection.ASC, foldersFirst = false),
    "Largest first" to FileSort(SortField.SIZE, SortDirection.DESC, foldersFirst = false),
    "Type" to FileSort(SortField.TYPE, SortDirection.ASC, foldersFirst = false),
)

/**
 * The files of one category (images, videos, audio, documents, APKs, archives...): sorted, grouped
 * by type, date or first letter, or seen folder by folder. A long press selects; the selection can
 * be copied, cut, shared or deleted.
 */
@Composable
fun CategoryFilesScreen(
    category: FileCategory,
    onBack: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The app container supplies the shared services that the view model factory below passes in.
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keying the view model by category name gives each category its own instance in the same
    // store, so opening another category never reuses this one's files or selection; the factory
    // lambda only runs when no view model with that key exists yet.
    val vm: CategoryFilesViewModel = viewModel(key = "category_${category.name}") {
        CategoryFilesViewModel(
            container.storage,
            category,
            container.fileOperations,
            container.archiveExtractor,
            container.clipboard,
            container.recycleBin,
            container.settings,
        )
    }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen never recomposes from updates it can't show.
    val state by vm.uiState.collectAsStateWithLifecycle()
    // A non-null delete state shows the progress sheet below, and its cancel action calls
    // vm.cancelDelete.
    val deleteState by vm.deleteState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Launches the snackbar in the composition's scope because showSnackbar suspends until the
    // snackbar is dismissed; the view model's result callbacks call it without waiting.
    fun toast(message: String) = scope.launch { snackbar.showSnackbar(message) }
    var showSort by remember { mutableStateOf(false) }
    var showGrouping by remember { mutableStateOf(false) }
    // Null means no confirmation dialog is shown; a list of paths opens DeleteConfirmDialog for
    // that many files, whether they come from the selection or from one row's menu.
    var confirmDelete by remember { mutableStateOf<List<String>?>(null) }
    // Null means no rename dialog is shown; an entry opens RenameDialog for that entry.
    var renameEntry by remember { mutableStateOf<FileEntry?>(null) }
    // Read once per composition lifetime and passed to displayParentPath for each row's secondary
    // line.
    val homePath = remember { container.storage.homePath }
    // The localized category name, used in the top bar, the loading text and the empty message.
    val title = stringResource(categoryLabel(category))

    // Back leaves the selection first, then the folder the list is narrowed to, then the screen.
    BackHandler(enabled = state.selectionMode || state.query != null) {
        // The handler is enabled only when there is a selection or a folder query to undo;
        // otherwise system back passes to the next handler and leaves the screen.
        if (state.selectionMode) vm.clearSelection() else vm.setQuery(null)
    }
    // The count is passed as text, and toRecycleBin tells the sheet where the files are going.
    deleteState?.let { DeleteProgressSheet(DeleteProgressState(it.count.toString(), it.toRecycleBin), vm::cancelDelete) }

    // The selection holds ids, but the copy, cut and delete actions need paths, so the selected
    // entries are looked up again on each recomposition.
    val selectedFiles = state.files.filter { it.id in state.selected }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopBarContainer {
                // selectionMode is true whenever the selected set is non-empty, so the first long
                // press switches the bar.
                if (state.selectionMode) {
                    TopAppBar(
                        title = { Text("${state.selected.size} selected", style = MaterialTheme.typography.titleSmall) },
                        navigationIcon = { IconButton(onClick = vm::clearSelection) { Icon(Icons.Filled.Close, "Clear selection") } },
                        actions = {
                            IconButton(onClick = vm::selectAll) { Icon(Icons.Filled.SelectAll, "Select all") }
                            IconButton(onClick = { vm.cutOrCopy(selectedFiles.map { it.path }, false) { toast(it) } }) { Icon(Icons.Filled.ContentCopy, "Copy") }
                            IconButton(onClick = { vm.cutOrCopy(selectedFiles.map { it.path }, true) { toast(it) } }) { Icon(Icons.Filled.ContentCut, "Cut") }
                            IconButton(onClick = { FileUris.share(context, selectedFiles) }) { Icon(Icons.Filled.Share, "Share") }
                            IconButton(onClick = { confirmDelete = selectedFiles.map { it.path } }) { Icon(Icons.Filled.Delete, "Delete") }
                        },
                        colors = topBarColors(),
                    )
                } else {
                    // The title shows the name of the folder the list is narrowed to, or the
                    // category name when there is no query.
                    TopAppBar(
                        title = { Text(state.query?.let { java.io.File(it).name } ?: title) },
                        navigationIcon = {
                            IconButton(onClick = { if (state.query != null) vm.setQuery(null) else onBack() }) {
                                // While a folder query is set, the back arrow returns to the whole
                                // category; only without a query does it leave the screen.
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                            }
                        },
                        actions = {
                            IconButton(onClick = { vm.setShowHidden(!state.showHidden) }) {
                                // Toggles showHidden, which the body treats as the folder-view
                                // switch; the icon shows what a tap returns to.
                                Icon(if (state.showHidden) Icons.Filled.ViewAgenda else Icons.Filled.Folder, "Folders")
                            }
                            Box {
                                IconButton(onClick = { showGrouping = true }) { Icon(Icons.Filled.ViewAgenda, "Group") }
                                DropdownMenu(expanded = showGrouping, onDismissRequest = { showGrouping = false }) {
                                    // Lists every Grouping value, building its label from the enum
                                    // name: underscores become spaces and only the first letter
                                    // stays uppercase, so a name such as BY_DATE would read "By
                                    // date".
                                    Grouping.entries.forEach { grouping ->
                                        DropdownMenuItem(
                                            text = { Text(grouping.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) },
                                            onClick = {
                                                showGrouping = false
                                                vm.setGrouping(grouping)
                                            },
                                        )
                                    }
                                }
                            }
                            Box {
                                IconButton(onClick = { showSort = true }) { Icon(Icons.AutoMirrored.Filled.Sort, "Sort") }
                                DropdownMenu(expanded = showSort, onDismissRequest = { showSort = false }) {
                                    // Each label maps to a ready FileSort with foldersFirst off,
                                    // since the list mixes files from many folders.
                                    categorySorts.forEach { (label, sort) ->
                                        DropdownMenuItem(
                                            text = { Text(label) },
                                            onClick = {
                                                showSort = false
                                                vm.setSort(sort)
                                            },
                                        )
                                    }
                                }
                            }
                        },
                        colors = topBarColors(),
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar, Modifier.padding(bottom = floatingNavClearance)) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = vm::pullRefresh,
            modifier = Modifier.fillMaxSize().padding(top = innerPadding.calculateTopPadding()),
        ) {
            // The branches are checked in order: loading wins over everything, and the folder view
            // shows only while no folder query is set, so a folder picked from it shows that
            // folder's files even though showHidden stays on.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LoadingState("Finding $title\u2026")
                }
                state.showHidden && state.query == null -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Dimens.screenPadding, end = Dimens.screenPadding, bottom = floatingNavClearance),
                ) {
                    // Rows are keyed by path; tapping one sets the query to that folder, which
                    // narrows the list and, through the check above, switches the body to file
                    // rows.
                    items(state.folders, key = { it.path }) { folder ->
                        ListItem(
                            headlineContent = { Text(folder.name) },
                            supportingContent = {
                                Text("${folder.itemCount} files \u00b7 ${FormatHelper.formatFileSize(folder.sizeBytes)}")
                            },
                            leadingContent = { Icon(Icons.Filled.Folder, null) },
                            modifier = Modifier.clickable { vm.setQuery(folder.path) },
                        )
                    }
                }
                // Emptiness is judged from files, not groups, so the empty message appears only
                // when the category (or folder) has no files.
                state.files.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState("No $title", "Files of this kind on your storage show up here.")
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = Dimens.screenPadding, end = Dimens.screenPadding, bottom = floatingNavClearance),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A header item is emitted only for groups with a non-null label; its key
                    // comes from the label, so labels must be distinct across groups because
                    // LazyColumn keys must be unique.
                    state.groups.forEach { group ->
                        group.label?.let { label ->
                            item(key = "header_$label") {
                                Text(
                                    label,
                                    Modifier.padding(top = Dimens.itemSpacing, bottom = Dimens.smallSpacing),
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            }
                        }
                        // Rows are keyed by entry id, which must also be unique across all groups
                        // for the same reason.
                        items(group.items, key = { it.id }) { entry ->
                            var menu by remember { mutableStateOf(false) }
                            // The Box anchors the row's dropdown menu to the row.
                            Box {
                                // The first callback toggles selection while selecting and opens
                                // the file otherwise; the second always toggles, so from idle it
                                // starts selection mode; the third opens this row's menu.
                                FileRow(
                                    entry,
                                    entry.id in state.selected,
                                    state.selectionMode,
                                    { if (state.selectionMode) vm.toggleSelection(entry.id) else onOpenFile(entry) },
                                    { vm.toggleSelection(entry.id) },
                                    { menu = true },
                                    secondary = displayParentPath(entry, homePath, "Internal storage"),
                                )
                                // The menu state is remembered per row, so only the row that asked
                                // opens its menu.
                                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                    // openWith returns false when no app can take the file, and
                                    // that case is reported through the snackbar.
                                    DropdownMenuItem(text = { Text("Open with") }, onClick = {
                                        menu = false
                                        if (!FileUris.openWith(context, entry)) toast("No app can open this file")
                                    })
                                    DropdownMenuItem(text = { Text("Share") }, onClick = {
                                        menu = false
                                        FileUris.share(context, listOf(entry))
                                    })
                                    // Only records the entry; the dialog at the end of the screen
                                    // does the rename.
                                    DropdownMenuItem(text = { Text("Rename") }, onClick = {
                                        menu = false
                                        renameEntry = entry
                                    })
                                    // A single-file delete goes through the same confirmation
                                    // dialog as a selection delete.
                                    DropdownMenuItem(text = { Text("Delete") }, onClick = {
                                        menu = false
                                        confirmDelete = listOf(entry.path)
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    confirmDelete?.let { paths ->
        DeleteConfirmDialog(
            paths.size,
            {
                // The dialog state is cleared before the delete starts, so the dialog closes at
                // once; progress then comes from deleteState.
                confirmDelete = null
                // The callback's first argument is ignored; only its message is shown.
                vm.deletePaths(paths) { _, message -> toast(message) }
            },
            { confirmDelete = null },
        )
    }
    renameEntry?.let { entry ->
        RenameDialog(
            entry,
            { newName ->
                renameEntry = null
                // The rename result reaches the user only as a snackbar message; the first
                // callback argument is unused here.
                vm.rename(entry.path, newName) { _, message -> toast(message) }
            },
            { renameEntry = null },
        )
    }
}

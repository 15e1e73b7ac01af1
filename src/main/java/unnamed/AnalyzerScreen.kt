/*
 * Shows the storage analysis of one folder and lets the user move through folders, leave folders
 * out of the analysis, and delete selected files. AnalyzerViewModel holds all state. This
 * composable collects its flows, calls openFolder once on entry, and sends taps back as
 * navigateTo, exclude, include, toggleSelection and delete calls. Back navigation walks up parent
 * folders and stops at the external storage root. A deletion first sets a local flag that opens a
 * confirmation dialog, then shows a progress sheet while it runs, and ends with a snackbar built
 * from the FileOperationResult.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import java.io.File

/** The message shown after a delete or rename in the analyzer. */
private fun FileOperationResult.message(): String = when (this) {
    is FileOperationResult.Deleted -> "Deleted $count item(s)"
    is FileOperationResult.Trashed -> "Moved $count item(s) to recycle bin"
    is FileOperationResult.DeleteFailed -> detail ?: "Delete failed"
    is FileOperationResult.Renamed -> "Renamed to \"$newName\""
    is FileOperationResult.RenameFailed -> detail ?: "Rename failed"
}

/**
 * The storage analyzer: what fills the current folder (totals per category, the folders and files
 * under it by size, biggest first) and its largest files, which can be selected and deleted.
 * Folders can be opened, or left out of the analysis (and put back from the chips).
 */
@Composable
fun AnalyzerScreen(
    onBack: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The LocalAppContainer default throws, so an AppContainer must be provided above this screen.
    val container = LocalAppContainer.current
    // The factory lambda runs only when this owner has no AnalyzerViewModel yet, so the
    // repositories are handed over once and the view model outlives recompositions.
    val vm: AnalyzerViewModel = viewModel {
        AnalyzerViewModel(container.storage, container.recycleBin, container.fileOperations, container.settings)
    }
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val contents by vm.folderContents.collectAsStateWithLifecycle()
    val mapEntries by vm.mapEntries.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val currentPath by vm.currentPath.collectAsStateWithLifecycle()
    val selected by vm.selectedPaths.collectAsStateWithLifecycle()
    val excluded by vm.entryPathsFlow.collectAsStateWithLifecycle()
    // Non-null only while a deletion is running; its count and target drive the progress sheet.
    val deleteProgress by vm.deleteProgress.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // A plain remember, so an open confirmation dialog does not survive a configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    // Read once. It strips the prefix from the displayed paths and marks the folder where back
    // navigation stops climbing.
    val root = remember { container.storage.externalRoot() }

    // Runs once each time the screen enters composition and loads whatever folder the view model
    // currently holds, so a recreated screen reopens the same folder.
    LaunchedEffect(Unit) { vm.openFolder(currentPath) }
    // Back climbs to the parent folder until the storage root, then leaves.
    val parent = File(currentPath).parent?.takeIf { currentPath.trimEnd('/') != root.trimEnd('/') }
    // With root "/storage/emulated/0", the folder "/storage/emulated/0/Download/" gives parent
    // "/storage/emulated/0". At the root itself, with or without a trailing slash, parent is null.
    // The handler is then disabled and system back falls through and leaves the screen.
    BackHandler(enabled = parent != null) { parent?.let(vm::navigateTo) }
    // The count is passed as text along with whether items go to the recycle bin. Cancelling calls
    // cancelDelete on the view model.
    deleteProgress?.let { DeleteProgressSheet(DeleteProgressState(it.count.toString(), it.toRecycleBin), vm::cancelDelete) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopBarContainer {
                // The toolbar arrow matches the system back: it opens the parent folder, and calls
                // onBack only at the root.
                TopAppBar(
                    title = {
                        Column {
                            Text(stringResource(R.string.tool_analyzer_title))
                            // With root "/storage/emulated/0", the folder
                            // "/storage/emulated/0/DCIM" shows "/DCIM". At the root, the empty
                            // remainder shows "/".
                            Text(currentPath.removePrefix(root).ifEmpty { "/" }, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { parent?.let(vm::navigateTo) ?: onBack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    },
                    actions = {
                        if (selected.isNotEmpty()) {
                            // Shown only while something is selected. It only opens the
                            // confirmation dialog; nothing is deleted here.
                            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "Delete") }
                        }
                        IconButton(onClick = vm::refreshSelection) { Icon(Icons.Filled.SelectAll, "Select all") }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar, Modifier.padding(bottom = floatingNavClearance)) },
    ) { innerPadding ->
        val analysis = contents?.analysis
        // The analysis stays null until the view model has measured the folder. Until then the
        // whole content is a loading message, and return@Scaffold skips building the list.
        if (analysis == null) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                LoadingState("Measuring storage\u2026")
            }
            return@Scaffold
        }
        // Only the top inset comes from the Scaffold. The bottom uses floatingNavClearance so the
        // last rows can scroll clear of the floating navigation.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.screenPadding,
                top = innerPadding.calculateTopPadding() + Dimens.itemSpacing,
                end = Dimens.screenPadding,
                bottom = floatingNavClearance,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Dimens.contentPadding), verticalArrangement = Arrangement.spacedBy(Dimens.smallSpacing)) {
                        Text(FormatHelper.formatFileSize(analysis.totalBytes), style = MaterialTheme.typography.headlineSmall)
                        // Categories are listed largest first. A category missing from
                        // countByCategory shows 0 files.
                        analysis.bytesByCategory.entries.sortedByDescending { it.value }.forEach { (category, bytes) ->
                            Text(
                                "${stringResource(categoryLabel(category))}: ${FormatHelper.formatFileSize(bytes)} \u00b7 ${analysis.countByCategory[category] ?: 0} files",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Each bar shows the category's share of the folder total; 250 MB of
                            // 1000 MB gives 0.25. An empty folder with a total of 0 gives 0f
                            // instead of dividing by zero.
                            LinearProgressIndicator(
                                progress = { if (analysis.totalBytes > 0) bytes.toFloat() / analysis.totalBytes else 0f },
                                modifier = Modifier.fillMaxWidth(),
                                color = category.categoryColor(),
                            )
                        }
                    }
                }
            }
            if (excluded.isNotEmpty()) {
                item { Text("Left out of the analysis", style = MaterialTheme.typography.titleSmall) }
                // LazyColumn keys must be unique across the whole list. The "excluded_", "map_"
                // and "file_" prefixes let one path appear in several sections without a clash.
                // Tapping a chip puts the folder back into the analysis.
                items(excluded, key = { "excluded_$it" }) { path ->
                    InputChip(
                        selected = false,
                        onClick = { vm.include(path) },
                        label = { Text(path.removePrefix(root)) },
                        trailingIcon = { Icon(Icons.Filled.VisibilityOff, "Put back") },
                    )
                }
            }
            item { Text("By size", style = MaterialTheme.typography.titleSmall) }
            // During a reload the bar appears under the header while the previous entries stay
            // listed.
            if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // The first entry is taken as the largest, following the biggest-first order. With 4
            // GB and 1 GB entries the bars read 1.0 and 0.25. A null or empty list, or a zero
            // size, gives 0 and every bar reads 0f.
            val biggest = mapEntries?.firstOrNull()?.sizeBytes ?: 0L
            // Only folder rows are clickable, and tapping one navigates into it.
            items(mapEntries.orEmpty(), key = { "map_${it.path}" }) { item ->
                ListItem(
                    headlineContent = { Text(item.name) },
                    supportingContent = {
                        Column {
                            Text(FormatHelper.formatFileSize(item.sizeBytes))
                            LinearProgressIndicator(
                                progress = { if (biggest > 0) item.sizeBytes.toFloat() / biggest else 0f },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    },
                    leadingContent = {
                        Icon(if (item.isDirectory) Icons.Filled.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, null)
                    },
                    trailingContent = {
                        if (item.isDirectory) {
                            // Only folders can be left out. The path then moves to the excluded
                            // chips above.
                            IconButton(onClick = { vm.exclude(item.path) }) { Icon(Icons.Filled.VisibilityOff, "Leave out") }
                        }
                    },
                    modifier = Modifier.clickable(enabled = item.isDirectory) { vm.navigateTo(item.path) },
                )
            }
            item { Text("Largest files", style = MaterialTheme.typography.titleSmall) }
            // Tapping the checkbox toggles the entry's id in the selection. Tapping the row opens
            // the file through onOpenFile and does not select it.
            items(contents?.entries.orEmpty(), key = { "file_${it.id}" }) { entry ->
                ListItem(
                    headlineContent = { Text(entry.name) },
                    supportingContent = { Text(FormatHelper.formatFileSize(entry.sizeBytes)) },
                    leadingContent = { Checkbox(checked = entry.id in selected, onCheckedChange = { vm.toggleSelection(entry.id) }) },
                    modifier = Modifier.clickable { onOpenFile(entry) },
                )
            }
        }
    }

    if (confirmDelete) {
        DeleteConfirmDialog(
            selected.size,
            {
                // The flag is cleared before the delete starts, so the dialog closes at once.
                confirmDelete = false
                // The selection is copied to a list at the moment of confirmation. showSnackbar
                // suspends, so the result callback launches it in the composition's scope, which
                // is cancelled if the screen leaves composition.
                vm.delete(selected.toList()) { result -> scope.launch { snackbar.showSnackbar(result.message()) } }
            },
            { confirmDelete = false },
        )
    }
}

/*
 * Shows the duplicate finder's results from a view model that exposes four flows: the found
 * groups, the scan mode, the selected paths and the removal progress. Chips switch the mode. The
 * toolbar selects every copy, rescans, or asks before removing the selection. Confirming hands off
 * to recycleSelected, whose messages show in the snackbar, and a progress sheet with a cancel
 * button is shown while a removal runs.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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

/**
 * The duplicate finder: byte-identical files, or images that look alike, in groups whose first
 * file is kept. Copies are selected one by one, a group at a time or all at once, and go to the
 * recycle bin (or are deleted when it is off).
 */
@Composable
fun DuplicatesScreen(
    onBack: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    // The factory runs only on first creation, so the scanner built here lives as long as the view
    // model.
    val vm: DuplicateFinderViewModel = viewModel {
        DuplicateFinderViewModel(
            container.storage,
            container.recycleBin,
            StorageCleanupScanner(container.context, container.storage),
            container.fileOperations,
            container.settings,
        )
    }
    // Each flow is collected only while the screen is at least started.
    val groups by vm.groupsFlow.collectAsStateWithLifecycle()
    val mode by vm.modeFlow.collectAsStateWithLifecycle()
    val selected by vm.selectedPathsFlow.collectAsStateWithLifecycle()
    val progress by vm.progressFlow.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // This uses plain remember, so an open confirmation is dropped when the activity is recreated.
    var confirm by remember { mutableStateOf(false) }

    // A non-null progress means a removal is under way. The sheet gets the count as text and
    // whether files go to the recycle bin, and cancelling calls cancelCleanup.
    progress?.let { DeleteProgressSheet(DeleteProgressState(it.count.toString(), it.toRecycleBin), vm::cancelCleanup) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(stringResource(R.string.tool_duplicates_title)) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                    actions = {
                        IconButton(onClick = vm::selectAllDuplicates) { Icon(Icons.Filled.SelectAll, "Select all copies") }
                        if (selected.isNotEmpty()) {
                            // The delete button appears only with a selection, and it only opens
                            // the confirmation; nothing is removed yet.
                            IconButton(onClick = { confirm = true }) { Icon(Icons.Filled.Delete, "Remove") }
                        }
                        IconButton(onClick = vm::rescan) { Icon(Icons.Filled.Refresh, "Scan again") }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar, Modifier.padding(bottom = floatingNavClearance)) },
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(top = innerPadding.calculateTopPadding())) {
            Row(
                Modifier.padding(horizontal = Dimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
            ) {
                // Each chip is lit only while it matches the current mode; tapping it passes that
                // mode to setMode.
                FilterChip(selected = mode == ScanMode.EXACT, onClick = { vm.setMode(ScanMode.EXACT) }, label = { Text("Identical files") })
                FilterChip(selected = mode == ScanMode.SIMILAR, onClick = { vm.setMode(ScanMode.SIMILAR) }, label = { Text("Similar images") })
            }
            // The value is copied to a local because a delegated property cannot be smart-cast.
            // Null means no result yet; empty means the scan found nothing.
            val found = groups
            when {
                found == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    LoadingState("Looking for duplicates\u2026")
                }
                found.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState("No duplicates", "Every file here is one of a kind.")
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = Dimens.screenPadding,
                        top = Dimens.itemSpacing,
                        end = Dimens.screenPadding,
                        bottom = floatingNavClearance,
                    ),
                    verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                ) {
                    // Groups are keyed by their keeper's path. LazyColumn rejects duplicate keys,
                    // so no two groups may share a keeper.
                    items(found, key = { it.keeper.path }) { group ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(start = Dimens.contentPadding), verticalAlignment = Alignment.CenterVertically) {
                                // sizeBytes is one file's size, so three copies of a 2 MB file
                                // read as three files at 2 MB each.
                                Text(
                                    "${group.files.size} files \u00b7 ${FormatHelper.formatFileSize(group.sizeBytes)} each",
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // Marks the group's copies through the view model, which decides
                                // which files count as copies.
                                TextButton(onClick = { vm.selectGroup(group) }) { Text("Select copies") }
                            }
                            // Index 0 is labelled as kept, beside its parent folder. Every file,
                            // the kept one included, gets a checkbox, and tapping a row opens the
                            // file rather than toggling it.
                            group.files.forEachIndexed { index, file ->
                                ListItem(
                                    headlineContent = { Text(file.name, maxLines = 1) },
                                    supportingContent = { Text(if (index == 0) "Kept \u00b7 ${file.parentPath.orEmpty()}" else file.parentPath.orEmpty(), maxLines = 1) },
                                    leadingContent = {
                                        Checkbox(checked = file.path in selected, onCheckedChange = { vm.toggleSelection(file.path) })
                                    },
                                    modifier = Modifier.clickable { onOpenFile(file) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (confirm) {
        // The first action closes the dialog before starting the removal; the second only closes
        // it. The count shown is the selection size at this composition.
        DeleteConfirmDialog(
            selected.size,
            {
                confirm = false
                // Each message recycleSelected reports gets its own coroutine in the screen's
                // scope, so snackbars queue rather than replace each other.
                vm.recycleSelected { message -> scope.launch { snackbar.showSnackbar(message) } }
            },
            { confirm = false },
        )
    }
}

/*
 * Shows one storage scan as sections of files that can be removed, and cleans the selected ones.
 * MemoryCleanerViewModel holds the sections, the selected paths, the expanded sections and the
 * scanning and cleaning flags in one uiState flow. The screen collects that flow and sends every
 * toggle back to the view model. Only the two dialog flags are local. Cleaning starts only from
 * the confirm dialog, which calls vm.clean with a callback that shows the result as a snackbar.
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
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/** The message shown once a clean ends. */
private fun CleanResult.message(): String = when (this) {
    is CleanResult.Trashed -> "Moved $count item(s) to recycle bin"
    is CleanResult.Removed -> "Freed $count item(s)"
    is CleanResult.Failed -> message ?: "Cleaning failed"
}

/**
 * The memory cleaner: one scan of the storage sorts what can go into sections (junk, duplicates,
 * similar and blurry photos, old screenshots, large, old and downloaded files, installed APKs).
 * Sections and rows are selected, then cleaned into the recycle bin (or deleted when it is off).
 */
@Composable
fun MemoryCleanerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The container comes from a composition local and supplies everything the view model factory
    // below builds from.
    val container = LocalAppContainer.current
    // The initializer runs only when no MemoryCleanerViewModel is stored for the current owner, so
    // the scanner and its dependencies are built once and outlive recomposition.
    val vm: MemoryCleanerViewModel = viewModel {
        MemoryCleanerViewModel(
            container.storage,
            container.recycleBin,
            container.fileOperations,
            container.settings,
            StorageCleanupScanner(container.context, container.storage),
        )
    }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and the
    // delegate re-reads the latest state on each change.
    val state by vm.uiState.collectAsStateWithLifecycle()
    // vm.clean reports through a plain callback, so this scope launches the suspending
    // showSnackbar from it.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // These flags use remember rather than rememberSaveable, so an open dialog is not restored
    // after the activity is recreated.
    var confirm by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }

    // Scaffold measures the top and bottom bars into innerPadding, which the list adds to its own
    // padding so no row sits under a bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = MemoryCleanerSingletons.titleText,
                    navigationIcon = { IconButton(onClick = onBack, content = MemoryCleanerSingletons.navigationIcon) },
                    actions = { IconButton(onClick = { showInfo = true }, content = MemoryCleanerSingletons.actionIcon) },
                    colors = topBarColors(),
                )
            }
        },
        bottomBar = {
            if (state.selected.isNotEmpty()) {
                // The bottom bar exists only while at least one path is selected, so the list's
                // bottom padding shrinks again when the selection is emptied.
                Surface(tonalElevation = 3.dp) {
                    Row(
                        Modifier.fillMaxWidth().padding(Dimens.contentPadding).padding(bottom = floatingNavClearance),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // For example "3 selected · 12 MB". The weight gives the text the width
                        // the button leaves free.
                        Text(
                            "${state.selected.size} selected \u00b7 ${FormatHelper.formatFileSize(state.selectedBytes)}",
                            Modifier.weight(1f),
                        )
                        // The button only opens the confirm dialog. It is disabled while a clean
                        // runs, so a second clean cannot be confirmed during the first.
                        Button(onClick = { confirm = true }, enabled = !state.cleaning, content = MemoryCleanerSingletons.primaryActionText)
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.screenPadding,
                top = innerPadding.calculateTopPadding() + Dimens.itemSpacing,
                end = Dimens.screenPadding,
                bottom = innerPadding.calculateBottomPadding() + floatingNavClearance,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        ) {
            // The first list item is a summary card; the section cards follow it.
            item {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(Dimens.contentPadding), verticalAlignment = Alignment.CenterVertically) {
                        MemoryCleanerSingletons.decorativeIcon()
                        Column(Modifier.weight(1f).padding(start = Dimens.contentSpacing)) {
                            // The headline is the view model's reclaimable total, formatted as a
                            // file size.
                            Text(FormatHelper.formatFileSize(state.reclaimableBytes), style = MaterialTheme.typography.headlineSmall)
                            Text(if (state.scanning) "Scanning your storage\u2026" else "can be freed", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // One indeterminate bar serves both the scan and the clean.
                    if (state.scanning || state.cleaning) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // Each section is keyed by its kind's name, so a card keeps its identity while the
            // list changes. LazyColumn requires these keys to be unique.
            items(state.sections, key = { it.kind.name }) { section ->
                CleanSectionCard(
                    section = section,
                    selected = state.selected,
                    expanded = section.kind in state.expanded,
                    onToggleSection = { vm.toggleSection(section.kind) },
                    onToggleExpanded = { vm.toggleExpanded(section.kind) },
                    onToggleRow = vm::toggleRow,
                )
            }
        }
    }

    // The dialog re-reads the view model on each recomposition, so its counts follow the current
    // selection.
    if (confirm) {
        // Selected duplicate groups are counted by the view model; a non-zero count adds the
        // warning sentence below.
        val groups = vm.selectedDuplicateGroupCount()
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Clean ${state.selected.size} item(s)?") },
            text = {
                Text(
                    buildString {
                        // The wording follows the recycle-bin setting that the view model reports
                        // at the moment the dialog is drawn.
                        append(
                            if (vm.usesRecycleBin()) "They move to the recycle bin, where they can be restored."
                            else "They are deleted for good.",
                        )
                        // Selecting a whole group removes every copy of that file, the kept one too.
                        if (groups > 0) append(" $groups group(s) are selected with their kept file: no copy of those files stays.")
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        vm.clean { result -> scope.launch { snackbar.showSnackbar(result.message()) } }
                    },
                    content = MemoryCleanerSingletons.primaryActionText,
                )
            },
            dismissButton = { TextButton(onClick = { confirm = false }, content = MemoryCleanerSingletons.secondaryActionText) },
        )
    }
    // The info dialog only explains the cleaner and changes no state except its own flag.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            title = MemoryCleanerSingletons.titleText,
            text = {
                Text(
                    "The cleaner only lists files; nothing goes until you clean. " +
                        if (vm.usesRecycleBin()) "Cleaned files go to the recycle bin." else "The recycle bin is off: cleaned files are deleted.",
                )
            },
            confirmButton = { TextButton(onClick = { showInfo = false }) { Text("OK") } },
        )
    }
}

/**
 * Shows one section as a card. The header checkbox toggles the whole section and the row click
 * toggles expansion. When expanded, the card lists loose files first, then duplicate groups, each
 * group as its kept file followed by selectable copies.
 */
@Composable
private fun CleanSectionCard(
    section: CleanSection,
    selected: Set<String>,
    expanded: Boolean,
    onToggleSection: () -> Unit,
    onToggleExpanded: () -> Unit,
    onToggleRow: (String) -> Unit,
) {
    // allFiles drives the header's count, size and checkbox. The expanded rows are drawn from
    // files and groups instead.
    val files = section.allFiles
    // Negative sizes count as zero, so sizes 100, -1 and 50 sum to 150.
    val bytes = files.sumOf { it.sizeBytes.coerceAtLeast(0L) }
    Card(Modifier.fillMaxWidth()) {
        // The checkbox is checked only when the section has files and every path is selected,
        // because all() on an empty list is true.
        ListItem(
            headlineContent = { Text(section.kind.title) },
            supportingContent = {
                Text(
                    if (section.isLoading) section.kind.description
                    else "${files.size} item(s) \u00b7 ${FormatHelper.formatFileSize(bytes)}",
                )
            },
            leadingContent = {
                Checkbox(
                    checked = files.isNotEmpty() && files.all { it.path in selected },
                    onCheckedChange = { onToggleSection() },
                    enabled = section.hasSelection,
                )
            },
            trailingContent = {
                if (files.isNotEmpty()) {
                    // The expand button and the row click appear or work only when the section has
                    // files.
                    IconButton(onClick = onToggleExpanded) {
                        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, "Show files")
                    }
                }
            },
            modifier = Modifier.clickable(enabled = files.isNotEmpty(), onClick = onToggleExpanded),
        )
        // The progress is progressDone / progressTotal, e.g. 30 of 120 gives 0.25. A total of 0
        // shows an empty bar instead of dividing by zero.
        if (section.isLoading) {
            LinearProgressIndicator(
                progress = { if (section.progressTotal > 0) section.progressDone.toFloat() / section.progressTotal else 0f },
                modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.contentPadding, vertical = Dimens.smallSpacing),
            )
        }
        // Rows are drawn inline in the card rather than as lazy items, so the caps below bound the
        // work per card.
        if (expanded) {
            // At most 200 loose files get rows. The rest are still counted in the header and still
            // change with the section toggle.
            section.files.take(200).forEach { file -> CleanRow(file, file.path in selected) { onToggleRow(file.path) } }
            // At most 100 groups are shown. The kept file is shown by name with a chip and no
            // checkbox; only its other copies get rows.
            section.groups.take(100).forEach { group ->
                Row(Modifier.padding(start = Dimens.contentPadding), verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the row's free width, pushing the chip to the end.
                    Text(group.keeper.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // The chip's label comes from the shared singletons; only its colour and shape
                    // are set here.
                    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                        MemoryCleanerSingletons.paddedLabel()
                    }
                }
                group.others.forEach { copy -> CleanRow(copy, copy.path in selected) { onToggleRow(copy.path) } }
            }
        }
    }
}

/**
 * Draws one file row. The checkbox and a click anywhere on the row call the same onToggle, which
 * toggles this file's path by way of the section card.
 */
@Composable
private fun CleanRow(file: FileEntry, checked: Boolean, onToggle: () -> Unit) {
    ListItem(
        headlineContent = { Text(file.name, maxLines = 1) },
        supportingContent = { Text(FormatHelper.formatFileSize(file.sizeBytes.coerceAtLeast(0L))) },
        leadingContent = {
            Box {
                // The checkbox ignores the new value it is given and just toggles, so it always
                // mirrors the selection passed in as checked.
                Checkbox(checked = checked, onCheckedChange = { onToggle() })
            }
        },
        modifier = Modifier.clickable(onClick = onToggle),
    )
}

/*
 * Draws two folder panes from one view model state: side by side, stacked, or only the first in
 * single-pane mode. Touching a pane focuses it, and the bottom bar then acts on that pane's
 * selection. Copies and moves pass through a conflict gate whose host queues the transfer once
 * decisions are made, while deletes go straight to the view model. Messages appear in one shared
 * snackbar.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * The dual-pane screen: two folders side by side (one above the other on narrow screens), each
 * with its own tabs and selection; the focused pane's selection is copied or moved into the other
 * pane's folder, or deleted. Built on [DualPaneViewModel].
 */
@Composable
fun DualPaneScreen(
    startPath: String?,
    onBack: () -> Unit,
    onOpenFile: (FileEntry) -> Unit,
    onNavigateRoute: (String) -> Unit = {},
) {
    // The factory lambda runs only when no view model exists yet for this owner, so a later
    // startPath is ignored while the existing one lives.
    val container = LocalAppContainer.current
    val vm: DualPaneViewModel = viewModel {
        DualPaneViewModel(
            container.storage, container.fileOperations, container.transferManager,
            container.recycleBin, container.settings, startPath,
        )
    }
    val state by vm.stateFlow.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each message gets its own coroutine, and showSnackbar suspends until the snackbar is
    // dismissed, so several reports queue and show one after another.
    val report: (String) -> Unit = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
    val focused = state.focusedIndex
    // getOrNull turns an out-of-range focus index into null, which hides the bottom bar instead of
    // throwing.
    val focusedPane = state.panes.getOrNull(focused)
    // The file whose tools sheet is open, with its pane.
    val toolsEntry = remember { mutableStateOf<Pair<Int, FileEntry>?>(null) }
    // Copies and moves wait here until their conflicts are resolved, as in the browser.
    val conflictGate = rememberConflictGate()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dual pane") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = vm::swapPanes) { Icon(Icons.Filled.SwapHoriz, "Swap panes") }
                    IconButton(onClick = vm::toggleOrientation) { Icon(Icons.Filled.ScreenRotation, "Change split") }
                    IconButton(onClick = vm::toggleSinglePane) {
                        Icon(if (state.singlePane) Icons.Filled.ViewColumn else Icons.Filled.ViewAgenda, "Single pane")
                    }
                },
                colors = topBarColors(),
            )
        },
        bottomBar = {
            if (focusedPane != null && focusedPane.hasSelection) {
                // The bar is shown only while the focused pane has a selection, and every action
                // below targets that pane's index as captured in this composition.
                BottomAppBar {
                    Text("${focusedPane.selection.size} selected", Modifier.padding(start = Spacing.md).weight(1f))
                    // Copy and move differ only in the move flag. Neither starts a transfer here;
                    // each hands a request to the conflict gate.
                    IconButton(onClick = { sendSelection(vm, focused, false, conflictGate, report) }) { Icon(Icons.Filled.ContentCopy, "Copy to the other pane") }
                    IconButton(onClick = { sendSelection(vm, focused, true, conflictGate, report) }) { Icon(Icons.Filled.DriveFileMove, "Move to the other pane") }
                    // Delete skips the conflict gate and goes straight to the view model, which
                    // reports back through the snackbar.
                    IconButton(onClick = { vm.deleteSelection(focused, report) }) { Icon(Icons.Filled.Delete, "Delete") }
                    IconButton(onClick = { vm.selectAll(focused) }) { Icon(Icons.Filled.SelectAll, "Select all") }
                    IconButton(onClick = { vm.clearSelection(focused) }) { Icon(Icons.Filled.Close, "Clear selection") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(innerPadding)) {
            // 600 dp is the line between narrow and wide screens. The LaunchedEffect is keyed on
            // the flag, so setWideLayout runs on first composition and again only when the flag
            // flips.
            val wide = maxWidth >= 600.dp
            LaunchedEffect(wide) { vm.setWideLayout(wide) }
            // The first pane gets first as its weight and the second gets the rest, so 0.3 gives
            // 0.3 against 0.7. Compose rejects weights of zero or less, so the fraction must stay
            // strictly between 0 and 1.
            val first = state.splitFraction
            // Single-pane mode wins over orientation and draws only pane 0. VERTICAL puts the
            // panes in a Row with a vertical divider; any other orientation stacks them in a
            // Column.
            when {
                state.singlePane -> DualPanePane(vm, state, 0, onOpenFile, toolsEntry, Modifier.fillMaxSize())
                state.orientation == SplitOrientation.VERTICAL -> Row(Modifier.fillMaxSize()) {
                    DualPanePane(vm, state, 0, onOpenFile, toolsEntry, Modifier.weight(first))
                    VerticalDivider()
                    DualPanePane(vm, state, 1, onOpenFile, toolsEntry, Modifier.weight(1f - first))
                }
                else -> Column(Modifier.fillMaxSize()) {
                    DualPanePane(vm, state, 0, onOpenFile, toolsEntry, Modifier.weight(first))
                    HorizontalDivider()
                    DualPanePane(vm, state, 1, onOpenFile, toolsEntry, Modifier.weight(1f - first))
                }
            }
        }
    }
    EntryToolsSheet(toolsEntry, onNavigateRoute)
    // Once the gate's conflicts are decided, the transfer is queued with those decisions for the
    // pane that was focused when this lambda was built.
    ConflictGateHost(conflictGate) { request, decisions ->
        vm.queueTransfer(focused, request.sources, request.destination, request.isMove, decisions, report)
    }
}

/** Asks to copy or move [pane]'s selection into the other pane's folder, through [gate]'s conflict check. */
private fun sendSelection(vm: DualPaneViewModel, pane: Int, move: Boolean, gate: ConflictGate, report: (String) -> Unit) {
    // getTransferSelection gives the sources and the other pane's folder, or null when there is
    // nothing to send. report returns Unit, so return report(...) both shows the message and
    // leaves.
    val (sources, dest) = vm.getTransferSelection(pane) ?: return report("Nothing to send")
    // Setting request is the whole hand-off; ConflictGateHost calls back with this request and the
    // decisions.
    gate.request = TransferRequest(sources, dest, move)
}

/** One pane: its folder with the way up, its tabs, and its listing. A touch anywhere focuses it. */
@Composable
private fun DualPanePane(
    vm: DualPaneViewModel,
    state: DualPaneState,
    index: Int,
    onOpenFile: (FileEntry) -> Unit,
    toolsEntry: MutableState<Pair<Int, FileEntry>?>,
    modifier: Modifier,
) {
    // Indexing throws if the pane is missing, so panes must hold index 1 whenever both panes are
    // drawn.
    val pane = state.panes[index]
    val isActive = state.focusedIndex == index && !state.singlePane
    Column(
        modifier
            .fillMaxSize()
            .background(if (isActive) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surface)
            .pointerInput(index) {
                // The loop runs for as long as the pane is composed and consumes nothing, so rows
                // still get their taps and the list still scrolls. pointerInput restarts it if
                // index changes.
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees the touch before the list can consume it.
                        awaitPointerEvent(PointerEventPass.Initial)
                        // This runs on every pointer event, scroll moves included, so
                        // setActivePane often receives the same index again.
                        vm.setActivePane(index)
                    }
                }
            },
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.goToParent(index) }) { Icon(Icons.Filled.ArrowUpward, "Up") }
            Text(
                pane.activeTitle,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
            IconButton(onClick = { vm.pushHistory(index) }) { Icon(Icons.Filled.Add, "New tab") }
        }
        // The tab strip appears only with two or more tabs; a lone tab is already named by the
        // title row.
        if (pane.tabs.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = Spacing.xs),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                itemsIndexed(pane.tabs) { tab, path ->
                    val selected = tab == pane.activeTab
                    // A root path such as / has a blank file name, so the label falls back to the
                    // whole path.
                    FilterChip(
                        selected = selected,
                        onClick = { vm.selectTab(index, tab) },
                        label = { Text(File(path).name.ifBlank { path }, maxLines = 1) },
                        trailingIcon = if (selected) {
                            {
                                // Only the selected chip gets a close button: a 16 dp icon in a 24
                                // dp target that removes that tab.
                                IconButton(onClick = { vm.removeFromHistory(index, tab) }, Modifier.size(24.dp)) {
                                    Icon(Icons.Filled.Close, "Close tab", Modifier.size(16.dp))
                                }
                            }
                        } else null,
                    )
                }
            }
        }
        // The bar covers both a first load and a refresh and sits above the list, so old rows stay
        // visible while refreshing.
        if (pane.loading || pane.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.fillMaxSize()) {
            when {
                // An error replaces the list only when there are no entries. With stale entries
                // the list stays and the error is not shown.
                pane.error != null && pane.entries.isEmpty() -> Text(pane.error, Modifier.align(Alignment.Center).padding(Spacing.md))
                // While still loading with no entries, neither text applies, and an empty list is
                // drawn under the progress bar.
                pane.entries.isEmpty() && !pane.loading -> Text("Empty folder", Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by path, which keeps their state across reloads. LazyColumn
                    // rejects duplicate keys, so paths in a listing must be unique.
                    items(pane.entries, key = { it.path }) { entry ->
                        // With a selection, a tap toggles the row; otherwise folders open in this pane.
                        val open = {
                            if (pane.hasSelection) vm.toggleSelection(index, entry.path)
                            else if (entry.isDirectory) vm.navigatePane(index, entry.path)
                            else onOpenFile(entry)
                        }
                        FileRow(
                            entry,
                            entry.path in pane.selection,
                            false,
                            open,
                            { vm.toggleSelection(index, entry.path) },
                            {
                                // A file's options button opens its tools; a folder's (or a hidden file's, which
                                // has none) toggles it as a long press does.
                                if (!entry.isDirectory && buildEntryActions(entry).isNotEmpty()) setPendingItem(toolsEntry, index to entry)
                                else vm.toggleSelection(index, entry.path)
                            },
                        )
                    }
                }
            }
        }
    }
}

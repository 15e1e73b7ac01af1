/*
 * Scans the external storage root for junk entries, lists them grouped by kind with checkboxes,
 * and deletes the ticked paths. A LaunchedEffect keyed on rescanTrigger runs the scan and fills
 * files and the default selection. The list, the header toggles and the bottom button all read and
 * write one shared set of selected paths. The button either opens a confirmation dialog or calls
 * delete() directly; delete() runs a coroutine job that deletes through the container, checks
 * which paths are gone, prunes the list and reports a count in a snackbar.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * onBack is only wired to the navigation icon, and modifier is applied to the Scaffold alone, not
 * to the progress sheet or the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JunkFinderScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // The finder is remembered so recomposition reuses one instance, and it is given the
    // application context rather than the screen's own context.
    val finder = remember { JunkFinder(context.applicationContext) }
    // Read once per composition lifetime; the same value is the scan root and the prefix stripped
    // from each row's folder line, so both stay consistent.
    val rootPath = remember { container.storage.externalRoot() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val confirmBeforeDelete = rememberConfirmBeforeDelete()

    // Null means a scan is running (spinner, refresh disabled, no bottom bar), an empty list means
    // nothing was found, otherwise the grouped list is shown.
    var files by remember { mutableStateOf<List<JunkFile>?>(null) }
    // Reset to zero at the start of each scan and raised by the scan's progress callback; it is
    // only shown under the spinner.
    var scannedCount by remember { mutableIntStateOf(0) }
    // Incrementing this restarts the LaunchedEffect below, which cancels any scan still running
    // and starts a new one.
    var rescanTrigger by remember { mutableIntStateOf(0) }
    // Selection is keyed by path string, the same value used as each row's list key, so a path is
    // the identity of an entry throughout the screen.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var showConfirmDialog by remember { mutableStateOf(false) }
    // While true, both the refresh action and the delete button are disabled, so a rescan or a
    // second delete cannot start during a running delete.
    var isDeleting by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf<DeleteProgressState?>(null) }
    // Held only so the progress sheet's cancel action can cancel the running delete coroutine.
    var deleteJob by remember { mutableStateOf<Job?>(null) }

    // If the job is cancelled, the steps after the point of cancellation are skipped and only the
    // finally block runs, so files and selected keep their previous values.
    progress?.let {
        DeleteProgressSheet(it, onCancel = { deleteJob?.cancel() })
    }

    // Takes a snapshot of the selection when called, so taps made while the job runs do not change
    // the batch being deleted; an empty selection does nothing.
    fun delete() {
        val paths = selected.toList()
        if (paths.isEmpty()) return
        isDeleting = true
        // The title argument is the path count as text, for example "3" when three paths are
        // ticked.
        progress = DeleteProgressState(paths.size.toString(), isAlternateTitle = false)
        deleteJob = scope.launch {
            try {
                // A failed result doesn't throw, so the list is still refreshed and the snackbar
                // still shows; the count is of the paths that are gone from disk.
                container.fileOperations.delete(paths)
                // Runs on the IO dispatcher because File.exists touches the disk; with 5 requested
                // paths of which 1 survives, deletedCount is 4.
                val deletedCount = withContext(Dispatchers.IO) { paths.count { !File(it).exists() } }
                // Every requested path is passed, including any that failed to delete.
                container.storage.invalidatePaths(paths)
                // Keep only the entries that still exist on disk
                val remaining = withContext(Dispatchers.IO) {
                    (files ?: emptyList()).filter { File(it.path).exists() }
                }
                // All listed entries are rechecked, not just the deleted ones, so entries that lay
                // inside a deleted folder drop out too.
                files = remaining
                // The whole selection is cleared, so paths that failed to delete stay listed but
                // unticked.
                selected = emptySet()
                // Cleared before showSnackbar because that call suspends until the snackbar goes
                // away; doing it afterwards would keep the sheet open and the buttons disabled
                // meanwhile.
                progress = null
                isDeleting = false
                snackbarHostState.showSnackbar(context.getString(R.string.junk_deleted_count, deletedCount))
            } finally {
                // Repeats the reset so an exception or a cancellation still closes the sheet and
                // re-enables the buttons.
                progress = null
                isDeleting = false
            }
        }
    }

    // Runs on first composition and again on every rescanTrigger change; the previous run is
    // cancelled first.
    LaunchedEffect(rescanTrigger) {
        // Going back to null shows the spinner and hides the bottom bar until the new result
        // arrives.
        files = null
        scannedCount = 0
        // Any failure of the scan becomes an empty list, so a failed scan shows the same screen as
        // finding nothing.
        val result = runCatching {
            finder.scan(rootPath) { count -> scannedCount = count }
        }.getOrDefault(emptyList())
        files = result
        // Installed APKs are listed but not selected by default
        selected = result.filter { it.kind != JunkFileType.INSTALLED_APK }.map { it.path }.toSet()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The refresh action is enabled only after a scan has finished and while no delete
                // is running.
                TopAppBar(
                    title = { Text(stringResource(R.string.junk_finder_title)) },
                    navigationIcon = {
                        IconButton(onClick = onBack, colors = IconButtonDefaults.iconButtonColors()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { rescanTrigger++ },
                            colors = IconButtonDefaults.iconButtonColors(),
                            enabled = files != null && !isDeleting
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        bottomBar = {
            if (!files.isNullOrEmpty()) {
                Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = Spacing.medium, vertical = Spacing.small)
                    ) {
                        // Enabled only with at least one path ticked and no delete running;
                        // confirmBeforeDelete decides between the dialog and an immediate delete.
                        Button(
                            onClick = {
                                if (confirmBeforeDelete) {
                                    showConfirmDialog = true
                                } else {
                                    delete()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = selected.isNotEmpty() && !isDeleting
                        ) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = null)
                            Text(
                                stringResource(R.string.junk_delete_selected, selected.size),
                                modifier = Modifier.padding(start = ButtonDefaults.IconSpacing)
                            )
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface
    ) { padding ->
        val visibleFiles = files
        // files is copied into a local val first so the null and empty checks smart-cast and the
        // three states read from one value.
        if (visibleFiles == null) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.spacedBy(Spacing.large, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Text(
                    stringResource(R.string.junk_scanning_progress, scannedCount),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else if (visibleFiles.isEmpty()) {
            EmptyState(
                stringResource(R.string.junk_none_found_title),
                stringResource(R.string.junk_none_found_message),
                Modifier.fillMaxSize().padding(padding),
                Icons.Default.DeleteSweep
            )
        } else {
            // Insets from the Scaffold go into contentPadding rather than a padding modifier, so
            // items can scroll beneath the bars while the first and last items still clear them.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    Spacing.medium,
                    padding.calculateTopPadding() + Spacing.small,
                    Spacing.medium,
                    padding.calculateBottomPadding() + Spacing.medium
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                item(key = "intro") {
                    Text(stringResource(R.string.junk_finder_intro))
                }
                // Groups follow the declaration order of JunkFileType, and kinds with no entries
                // get neither a header nor rows.
                for (type in JunkFileType.entries) {
                    val group = visibleFiles.filter { it.kind == type }
                    if (group.isNotEmpty()) {
                        // Keys must be unique across the whole list: the intro, headers (h_ plus
                        // the type name) and rows (the path) share one key space, so the same path
                        // twice in a scan result would break the list.
                        item(key = "h_" + type.name) {
                            // Recomputed on each composition of the header, so the button label
                            // and its action always agree with the current selection.
                            val allSelected = group.all { selected.contains(it.path) }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = Spacing.medium, bottom = Spacing.extraSmall),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        stringResource(getTypeLabel(type)),
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    // Shows the entry count and the summed size of the group, for
                                    // example 4 entries whose sizes add up to the value passed to
                                    // formatFileSize.
                                    Text(
                                        "${group.size} \u00b7 ${FormatHelper.formatFileSize(group.sumOf { it.size })}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                TextButton(onClick = {
                                    val paths = group.map { it.path }.toSet()
                                    selected = if (allSelected) selected - paths else selected + paths
                                }) {
                                    Text(stringResource(if (allSelected) R.string.deselect_all else R.string.select_all))
                                }
                            }
                        }
                        // The index is the position within this group, not the whole list, and
                        // together with group.size it picks the row's shape.
                        itemsIndexed(group, key = { _, file -> file.path }) { index, f ->
                            val isSelected = selected.contains(f.path)
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = groupedItemShape(index, group.size),
                                color = MaterialTheme.colorScheme.surfaceContainerLow
                            ) {
                                Row(
                                    modifier = Modifier
                                        .clickable {
                                            // Tapping the row flips the path using the isSelected
                                            // read during composition; the checkbox below sets it
                                            // from the checked value it receives.
                                            selected = if (isSelected) selected - f.path else selected + f.path
                                        }
                                        .padding(horizontal = Spacing.small, vertical = Spacing.extraSmall),
                                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Checkbox(
                                        checked = isSelected,
                                        onCheckedChange = { checked: Boolean ->
                                            selected = if (checked) selected + f.path
                                            else selected - f.path
                                        }
                                    )
                                    Icon(
                                        type.getTypeIcon(),
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    // For rootPath /storage/emulated/0 and path
                                    // /storage/emulated/0/Download/a.tmp the folder line reads
                                    // Download; an entry directly under the root has no slash
                                    // left, so the fallback "/" is shown.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            f.name,
                                            style = MaterialTheme.typography.bodyMedium,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // Parent folder relative to the storage root
                                        Text(
                                            f.path.removePrefix(rootPath).trimStart('/').substringBeforeLast('/', "/"),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1,
                                            overflow = TextOverflow.MiddleEllipsis
                                        )
                                    }
                                    // Entries with a size of zero show no size label at all.
                                    if (f.size > 0L) {
                                        Text(
                                            FormatHelper.formatFileSize(f.size),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelMedium
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The title reads selected.size when the dialog is composed; confirming hides the dialog
    // before delete() takes its snapshot of the selection.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog = false
                    delete()
                }) {
                    Text(stringResource(R.string.delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            icon = { Icon(Icons.Default.DeleteSweep, contentDescription = null) },
            title = { Text(stringResource(R.string.junk_delete_confirm_title, selected.size)) },
            text = { Text(stringResource(R.string.junk_delete_confirm_message)) },
            shape = AppShapes.dialog
        )
    }
}

/**
 * The when is exhaustive over JunkFileType, so adding a new kind fails to compile until it is
 * given an icon here.
 */
private fun JunkFileType.getTypeIcon(): ImageVector {
    return when (this) {
        JunkFileType.EMPTY_FOLDER -> Icons.Default.FolderOff
        JunkFileType.EMPTY_FILE -> Icons.Default.Description
        JunkFileType.INSTALLED_APK -> Icons.Default.Android
        JunkFileType.TEMP_FILE -> Icons.Default.HourglassEmpty
    }
}

/**
 * Returns the string resource id used as the group header title; as with the icon mapping, every
 * kind must be listed for this to compile.
 */
private fun getTypeLabel(type: JunkFileType): Int {
    return when (type) {
        JunkFileType.EMPTY_FOLDER -> R.string.junk_type_empty_folders
        JunkFileType.EMPTY_FILE -> R.string.junk_type_empty_files
        JunkFileType.INSTALLED_APK -> R.string.junk_type_installed_apks
        JunkFileType.TEMP_FILE -> R.string.junk_type_temp_files
    }
}

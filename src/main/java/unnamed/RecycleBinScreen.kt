/*
 * Shows the recycle bin as a screen that lists trashed items and lets the user preview, restore or
 * permanently delete each one, or purge them all. RecycleBinScreen gets a RecycleBinViewModel and
 * watches its items, preview links, loading flag and purge progress, plus the lockRepository's
 * lockedPaths. It then picks a loading, empty or list body. Each item becomes a TrashRow, whose
 * restore and purge buttons call the view model with a callback that shows a snackbar. A non-null
 * purge progress disables every action and shows PurgeProgressDialog, which cannot be dismissed.
 */
package unnamed

import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Side length of the square thumbnail box at the start of each TrashRow.
 */
val TrashThumbnailSize: Dp = 64.dp

/**
 * Hosts the recycle bin UI. onBack handles the top bar's back button, and onPreview gets the
 * FileEntry of a row that has a preview link and is not in lockedPaths.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecycleBinScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPreview: (FileEntry) -> Unit = {}
) {
    // The factory runs only when the view model store has no RecycleBinViewModel yet, so the
    // repositories taken from the container here are bound once per owner.
    val container = LocalAppContainer.current
    // The application context is used, not the composition's context, so the PreviewLinkProvider
    // kept by the view model holds no reference to a shorter-lived context.
    val applicationContext = LocalContext.current.applicationContext
    val viewModel: RecycleBinViewModel = viewModel(
        factory = ViewModelFactory {
            RecycleBinViewModel(
                repo = container.recycleBin,
                settings = container.preferences,
                storage = container.storage,
                linkProvider = PreviewLinkProvider(applicationContext)
            )
        }
    )
    val items by viewModel.items.collectAsStateWithLifecycle()
    val entriesById by viewModel.previewLinks.collectAsStateWithLifecycle()
    // Paths in this set count as selected. Their rows show a check mark, and their thumbnail and
    // preview are suppressed.
    val selectedPaths by container.lockRepository.lockedPaths.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    // Null means no purge is running. Any non-null value disables every action and shows the
    // progress dialog.
    val purging by viewModel.progress.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Set by the "empty" action. While true, the confirmation dialog below is shown.
    var confirmingEmpty by remember { mutableStateOf(false) }

    // showSnackbar suspends until the snackbar is dismissed, so each message is shown in its own
    // coroutine. That coroutine is tied to this composition's scope.
    fun say(message: String) {
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(stringResource(R.string.tool_recycle_bin_title)) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(AppIcons.back, contentDescription = null)
                        }
                    },
                    actions = {
                        if (items.isNotEmpty()) {
                            // Offered only when the bin has items. It is disabled during a purge
                            // so a second purge cannot be started.
                            TextButton(
                                onClick = { confirmingEmpty = true },
                                enabled = purging == null
                            ) {
                                Text(stringResource(R.string.recycle_bin_empty))
                            }
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface
    ) { padding ->
        when {
            // Loading is checked before emptiness, so a list that is still empty while loading
            // shows the spinner and not the empty state.
            loading -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) { LoadingState("Loading\u2026") }

            items.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                EmptyState(
                    title = "Recycle bin is empty",
                    description = "Items you delete land here and can be restored until they're purged.",
                    icon = Icons.Default.Delete
                )
            }

            else -> LazyColumn(
                contentPadding = PaddingValues(
                    start = Spacing.screenHorizontal,
                    top = padding.calculateTopPadding() + Spacing.medium,
                    end = Spacing.screenHorizontal,
                    bottom = padding.calculateBottomPadding() + Spacing.large
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium)
            ) {
                // A fixed header row, given its own key so it stays put when item rows change.
                item(key = "hint") { Text(stringResource(R.string.recycle_bin_hint)) }
                // Rows are keyed by item id, so restoring or purging one item does not shift the
                // state of the other rows.
                items(items, key = { it.id }) { item ->
                    // Selected items get no thumbnail and no preview
                    val entry = entriesById[item.id]?.takeIf { item.originalPath !in selectedPaths }
                    // onClick is null whenever entry is null. TrashRow then makes the row
                    // unclickable.
                    TrashRow(
                        item = item,
                        entry = entry,
                        selected = item.originalPath in selectedPaths,
                        onClick = entry?.let { e -> { onPreview(e) } },
                        enabled = purging == null,
                        onRestore = {
                            viewModel.restore(item.id) { msg -> say(msg) }
                        },
                        onPurge = {
                            viewModel.deleteForever(item.id) { msg -> say(msg) }
                        }
                    )
                }
            }
        }
    }

    if (confirmingEmpty) {
        // Read when the dialog is composed. For example, 1 gives the singular sentence and 3 gives
        // "All 3 items in the bin…".
        val count = items.size
        // The confirm button closes the dialog first and then starts emptyBin. Progress then
        // appears through purging.
        AlertDialog(
            onDismissRequest = { confirmingEmpty = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmingEmpty = false
                    viewModel.emptyBin { msg -> say(msg) }
                }) { Text(stringResource(R.string.recycle_bin_purge)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmingEmpty = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            icon = { Icon(Icons.Default.DeleteForever, contentDescription = null) },
            title = { Text(stringResource(R.string.recycle_bin_purge_title)) },
            text = {
                Text(
                    if (count == 1) "The 1 item in the bin will be deleted for good. This cannot be undone."
                    else "All $count items in the bin will be deleted for good. This cannot be undone."
                )
            }
        )
    }

    // Shown for as long as the view model reports progress. It disappears only when progress goes
    // back to null.
    purging?.let { progress -> PurgeProgressDialog(progress) }
}

/**
 * A blocking dialog with no buttons and an empty dismiss handler. Only the caller can remove it,
 * by no longer composing it.
 */
@Composable
private fun PurgeProgressDialog(progress: RecycleBinProgress) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        icon = { Icon(Icons.Default.DeleteForever, contentDescription = null) },
        title = { Text(stringResource(R.string.recycle_bin_purging)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                // Shows the done and total counts through a format string resource, such as 3 and
                // 10 for the third of ten items.
                Text(
                    stringResource(R.string.purge_progress, progress.done, progress.total),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The name of the item the progress refers to, cut to one line.
                Text(
                    progress.name,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                // Progress is passed as a lambda, so the indicator reads fraction itself rather
                // than taking a value fixed at this call.
                LinearProgressIndicator(
                    progress = { progress.fraction },
                    modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.extraSmall)
                )
                Text(
                    stringResource(R.string.purge_in_progress_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        // The dialog stays until the purge finishes
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    )
}

/**
 * One trash entry: a thumbnail box, then the name, parent folder and deletion details, then
 * restore and purge buttons. entry is the preview FileEntry, or null when there is none or the
 * path is selected.
 */
@Composable
private fun TrashRow(
    item: RecycleBinItem,
    entry: FileEntry?,
    selected: Boolean,
    onClick: (() -> Unit)?,
    enabled: Boolean,
    onRestore: () -> Unit,
    onPurge: () -> Unit
) {
    // Prefers the category of the preview entry. Without one, it is derived by MimeTypes from the
    // name and directory flag.
    val category = entry?.category ?: MimeTypes.category(item.name, item.isDirectory)
    // A click is attached only when there is a handler and actions are enabled, so rows cannot be
    // opened during a purge.
    val clickModifier = if (onClick != null && enabled) {
        Modifier.clickable(
            onClickLabel = stringResource(R.string.open_file_label, item.name),
            onClick = onClick
        )
    } else {
        Modifier
    }
    // The card is clipped before the click modifier is added, so the press ripple stays inside the
    // card's shape.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(AppShapes.card).then(clickModifier),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier.padding(Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(TrashThumbnailSize)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center
            ) {
                // Icon precedence: a selected row shows a check, a row with an entry shows its
                // file icon content, and anything else shows a plain folder or document icon.
                if (selected) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else if (entry != null) {
                    FileIconContent(
                        entry,
                        LocalFolderIconStyle.current,
                        Modifier.fillMaxSize(),
                        30.dp,
                        40.dp
                    )
                } else {
                    Icon(
                        if (item.isDirectory) Icons.Default.Folder else Icons.Default.Description,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Play badge over audio and video thumbnails
                if (!selected && entry != null && (category == FileCategory.VIDEO || category == FileCategory.AUDIO)) {
                    Surface(
                        modifier = Modifier.size(26.dp),
                        shape = CircleShape,
                        color = Color.Black.copy(alpha = 0.55f),
                        contentColor = Color.White
                    ) {
                        Icon(Icons.Default.PlayArrow, contentDescription = null)
                    }
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
                // Shows the parent folder. For "/storage/x/a.txt" this gives "/storage/x". A path
                // with no slash is shown whole, because the missing-delimiter value is the path
                // itself.
                Text(
                    item.originalPath.substringBeforeLast('/', item.originalPath),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.MiddleEllipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    buildString {
                        append("Deleted ")
                        append(FormatHelper.formatDateTime(item.deletedAt))
                        // Size is added only for files with a size of zero or more. Directories
                        // and negative sizes show just the deletion time, and files give, for
                        // example, "Deleted <time> · <size>".
                        if (!item.isDirectory && item.sizeBytes >= 0) {
                            append(" \u00b7 ")
                            append(FormatHelper.formatFileSize(item.sizeBytes))
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Restore and permanent delete act at once, with no confirmation step. Both are
            // disabled while a purge runs.
            IconButton(onClick = onRestore, enabled = enabled) {
                Icon(Icons.Default.Restore, contentDescription = null)
            }
            IconButton(onClick = onPurge, enabled = enabled) {
                Icon(Icons.Default.DeleteForever, contentDescription = null)
            }
        }
    }
}

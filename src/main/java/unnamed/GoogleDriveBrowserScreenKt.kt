/*
 * Renders a Google Drive folder browser. A DriveBrowserViewModel owns the listing, breadcrumb
 * trail, quota and busy state, and the screen collects that state and turns taps into ViewModel
 * calls. Local UI state decides which overlay is drawn after the Scaffold: the entry whose action
 * sheet is open, the rename target and the new-folder flag. Each overlay's actions clear that
 * state before calling the ViewModel. Uploads go from the system document picker through
 * readUpload into viewModel.upload, and the helpers at the end format sizes, dates and row
 * details. Messages from every callback reach the user through one shared snackbar host.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)

package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.InputStream
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Hosts the whole browser. onBack leaves the screen only when the trail is at its root, and
 * onOpenFile is passed through to openInViewer. onPickerResult goes to the system browser helper,
 * and onFileSaved runs only after the user taps the snackbar action shown for a saved file.
 */
@Composable
fun GoogleDriveBrowserScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenFile: (String) -> Unit = {},
    onPickerResult: (FileEntry) -> Unit = {},
    onFileSaved: (String) -> Unit = {}
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // The initializer runs only when no DriveBrowserViewModel exists yet for this owner, so a
    // recreated screen keeps its state.
    val viewModel: DriveBrowserViewModel = viewModel {
        // The API gets the application context rather than the composition's context, because the
        // ViewModel can outlive the activity across configuration changes.
        DriveBrowserViewModel(GoogleDriveApi(context.applicationContext, container.driveRepository))
    }
    // Lifecycle-aware collection pauses while the screen is below STARTED, and the latest state is
    // read again when it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // A non-null value means the action sheet for that entry is open, and setting it back to null
    // closes the sheet.
    var selectedEntry by remember { mutableStateOf<DriveEntry?>(null) }
    var renameTarget by remember { mutableStateOf<DriveEntry?>(null) }
    var showNewFolder by remember { mutableStateOf(false) }
    // These strings are resolved during composition because stringResource is composable and
    // cannot be called from the click and result callbacks that use them.
    val openLabel = stringResource(R.string.drive_open_with)
    val openingMessage = stringResource(R.string.drive_opening_file)
    val openFailedMessage = stringResource(R.string.drive_open_failed)
    val scope = rememberCoroutineScope()
    // This reads the same resource as openLabel and serves as the snackbar action label after a
    // file is saved.
    val savedActionLabel = stringResource(R.string.drive_open_with)

    // Each call launches its own coroutine because showSnackbar suspends until the snackbar is
    // dismissed. SnackbarHostState shows one snackbar at a time, so overlapping messages wait
    // their turn instead of blocking the caller.
    fun say(message: String) {
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // The third lambda receives a saved path and a message. The path reaches onFileSaved only if
    // the user taps the snackbar action; a timeout or dismissal leaves it unused.
    val picker = rememberDriveSystemBrowser(onPickerResult, ::say) { path, message ->
        scope.launch {
            val result = snackbarHostState.showSnackbar(message, actionLabel = savedActionLabel)
            if (result == SnackbarResult.ActionPerformed) {
                onFileSaved(path)
            }
        }
    }

    // Row taps and the Open-with action both use this, so they pass the same messages.
    // openingMessage is used as a format string with the entry name as its argument.
    val openEntry: (DriveEntry) -> Unit = { entry ->
        viewModel.openInViewer(entry, openingMessage.format(entry.name), openFailedMessage, onOpenFile, ::say)
    }

    // While the trail has more than one crumb, system back moves up one folder. At the root the
    // handler is disabled, so back falls through to the enclosing navigation.
    BackHandler(enabled = state.hasMultipleTrailItems) { viewModel.navigateUp() }

    // OpenDocument lets the user pick one document, and a null uri means the picker was cancelled,
    // so nothing happens.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // readUpload turns any failure into null, so an unreadable pick produces a snackbar
        // instead of a crash.
        val upload = readUpload(context, uri)
        if (upload == null) {
            say("That file couldn't be read.")
        } else {
            viewModel.upload(upload, ::say)
        }
    }

    // Surface load errors once per distinct message
    LaunchedEffect(state.error) {
        val error = state.error
        if (error != null) {
            // If state.error changes while this snackbar is showing, the effect restarts, and
            // cancelling the old showSnackbar call dismisses it.
            snackbarHostState.showSnackbar(error)
        }
    }

    // Only the Scaffold's top inset is applied to the content; the list adds its own bottom
    // padding through contentPadding instead.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                // The title shows the last crumb's label. The back arrow mirrors the BackHandler:
                // it goes up one level when nested and calls onBack otherwise.
                TopAppBar(
                    title = {
                        Text(
                            state.lastTrailItem.label,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleMedium
                        )
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = { if (state.hasMultipleTrailItems) viewModel.navigateUp() else onBack() },
                            shapes = IconButtonDefaults.shapes()
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        IconButton(onClick = viewModel::refresh, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                        }
                        IconButton(onClick = { showNewFolder = true }, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.Filled.CreateNewFolder, contentDescription = "New folder")
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Upload") },
                icon = { Icon(Icons.Filled.Upload, contentDescription = null) },
                onClick = { launcher.launch(arrayOf("*/*")) }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding())
        ) {
            // Tapping a crumb passes its index to navigateToBreadcrumb, and DriveTrail disables
            // the current crumb.
            DriveTrail(state.trail, viewModel::navigateToBreadcrumb)
            state.quota?.let { quota ->
                DriveQuotaLine(quota)
            }
            // A non-null busy message shows a progress block. busyProgress chooses a determinate
            // bar when it holds a fraction and an indeterminate bar when it is null.
            state.busy?.let { message ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.page, vertical = Spacing.small),
                    verticalArrangement = Arrangement.spacedBy(Spacing.small)
                ) {
                    Text(message, style = MaterialTheme.typography.bodySmall)
                    val progress = state.busyProgress
                    if (progress != null) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            // picker.progress is observable state, so reading .value here recomposes the column
            // whenever a save's status changes.
            picker.progress.value?.let { status ->
                DriveSaveProgressLine(
                    status,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.page, vertical = Spacing.small)
                )
            }
            // The scope note appears only at the root folder and only when something is listed. An
            // empty root already offers the same picker through the empty state's action.
            if (!state.hasMultipleTrailItems && state.entries.isNotEmpty()) {
                DriveScopeNote(picker.openPicker)
            }
            // This bar covers only the first load, while nothing is listed yet; a reload over an
            // existing listing shows no bar here.
            if (state.loading && state.entries.isEmpty()) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Spacing.page, vertical = Spacing.item)
                )
            }
            // With no entries, the result depends on loading. When not loading, the empty state
            // shows the error text if state.error is set, and otherwise the picker invitation.
            // When loading, it falls through to an empty LazyColumn under the bar above.
            if (!state.loading && state.entries.isEmpty()) {
                EmptyState(
                    title = if (state.error != null) "Couldn't read Drive" else "Nothing here yet",
                    description = state.error ?: stringResource(R.string.drive_empty_message),
                    modifier = Modifier.fillMaxSize(),
                    icon = Icons.Filled.Cloud,
                    actionLabel = if (state.error == null) stringResource(R.string.drive_empty_action) else null,
                    onAction = if (state.error == null) picker.openPicker else null
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = Spacing.page,
                        top = Spacing.small,
                        end = Spacing.page,
                        bottom = Spacing.bottomPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Rows are keyed by entry.id so they keep their identity across reloads.
                    // LazyColumn rejects duplicate keys, so ids must be unique within
                    // state.entries.
                    items(state.entries, key = { it.id }) { entry ->
                        DriveRow(
                            entry,
                            onClick = {
                                if (entry.isFolder) viewModel.openFolder(entry) else openEntry(entry)
                            },
                            onMore = { selectedEntry = entry }
                        )
                    }
                }
            }
        }
    }

    // The choices depend on the entry type. A folder gets Open, Rename and Move to bin, and a
    // regular file gets Open with, Download, Rename and Move to bin. A Google document gets
    // Download, Rename and Move to bin but no Open with. Every action clears selectedEntry first,
    // so the sheet closes before the ViewModel call starts.
    selectedEntry?.let { entry ->
        val actions = buildList {
            if (entry.isFolder) {
                add(ActionItem(Icons.Filled.Folder, "Open", action = {
                    selectedEntry = null
                    viewModel.openFolder(entry)
                }))
            } else {
                if (!entry.isGoogleDoc) {
                    add(ActionItem(Icons.AutoMirrored.Filled.OpenInNew, openLabel, action = {
                        selectedEntry = null
                        openEntry(entry)
                    }))
                }
                add(ActionItem(Icons.Filled.Download, "Download to this phone", action = {
                    selectedEntry = null
                    viewModel.download(entry, ::say)
                }))
            }
            add(ActionItem(Icons.Filled.Edit, "Rename", action = {
                selectedEntry = null
                renameTarget = entry
            }))
            add(ActionItem(Icons.Filled.Delete, "Move to Drive bin", action = {
                selectedEntry = null
                viewModel.trash(entry, ::say)
            }))
        }
        GroupedActionSheet(items = actions, onDismissRequest = { selectedEntry = null }, title = entry.name)
    }

    // Clearing renameTarget before calling rename removes the dialog from composition, so the next
    // rename starts with a fresh field seeded from that entry's name.
    renameTarget?.let { entry ->
        DriveNameDialog(
            title = "Rename",
            initial = entry.name,
            confirmLabel = "Rename",
            onConfirm = { name ->
                renameTarget = null
                viewModel.rename(entry, name, ::say)
            },
            onDismiss = { renameTarget = null }
        )
    }

    // New folder reuses DriveNameDialog with an empty starting name, so Create stays disabled
    // until something non-blank is typed.
    if (showNewFolder) {
        DriveNameDialog(
            title = "New folder",
            initial = "",
            confirmLabel = "Create",
            onConfirm = { name ->
                showNewFolder = false
                viewModel.createFolder(name, ::say)
            },
            onDismiss = { showNewFolder = false }
        )
    }
}

/**
 * One listing row. The whole surface triggers onClick, and the trailing button triggers onMore on
 * its own, so opening the action sheet does not also open the entry.
 */
@Composable
fun DriveRow(
    entry: DriveEntry,
    onClick: () -> Unit,
    onMore: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.row,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.item, vertical = Spacing.inner),
            horizontalArrangement = Arrangement.spacedBy(Spacing.item),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                val icon = if (entry.isFolder) Icons.Filled.Folder else Icons.AutoMirrored.Filled.InsertDriveFile
                // Folders take the primary colour and files the muted variant colour, so the two
                // differ at a glance.
                val tint = if (entry.isFolder) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tint)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.name,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                // The second line comes from entryDetails, for example "Folder", or a formatted
                // size followed by the date.
                Text(
                    entryDetails(entry),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            IconButton(onClick = onMore, shapes = IconButtonDefaults.shapes()) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Actions for " + entry.name)
            }
        }
    }
}

/**
 * Draws the breadcrumb path in a horizontally scrolling row, and onSelect receives the crumb's
 * index in crumbs. The last crumb, the current folder, is highlighted and disabled so it cannot be
 * selected again, and an empty list draws nothing.
 */
@Composable
fun DriveTrail(
    crumbs: List<DriveCrumb>,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.page, vertical = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        crumbs.forEachIndexed { index, crumb ->
            val isLast = index == crumbs.lastIndex
            Surface(
                onClick = { if (!isLast) onSelect(index) },
                enabled = !isLast,
                shape = AppShapes.chip,
                color = if (isLast) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                }
            ) {
                Text(
                    crumb.label,
                    modifier = Modifier.padding(horizontal = Spacing.item, vertical = Spacing.small),
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // A separator follows every crumb except the last, so n crumbs get n − 1 separators.
            if (!isLast) {
                Text("›", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Builds one line such as "owner · 1.5 GB of 15.0 GB used". When total is zero or negative the
 * total is dropped, giving "1.5 GB used", and when neither user nor email is set the owner prefix
 * is dropped.
 */
@Composable
fun DriveQuotaLine(quota: DriveQuota) {
    val used = formatDriveBytes(quota.used)
    val usedText = if (quota.total > 0) "$used of ${formatDriveBytes(quota.total)} used" else "$used used"
    // user takes priority, and email is used only when user is null.
    val owner = quota.user ?: quota.email
    val line = if (owner != null) "$owner · $usedText" else usedText
    Text(
        line,
        modifier = Modifier.padding(horizontal = Spacing.page, vertical = Spacing.tiny),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * An info banner whose text button calls onClick; the screen passes the system picker's open
 * action here.
 */
@Composable
fun DriveScopeNote(onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.page, vertical = Spacing.small),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier.padding(
                start = Spacing.page,
                top = Spacing.tiny,
                end = Spacing.small,
                bottom = Spacing.tiny
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                stringResource(R.string.drive_scope_note),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = Spacing.inner),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = onClick, shapes = ButtonDefaults.shapes()) {
                Text("Choose files")
            }
        }
    }
}

/**
 * Modal name prompt shared by rename and new folder. Confirm passes the field text exactly as
 * typed, without trimming, and is enabled only while the text is not blank.
 */
@Composable
fun DriveNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so initial seeds the field only when the dialog enters composition.
    // Later changes to initial while it stays open do not replace the typed text.
    var name by remember { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = AppShapes.dialog,
            color = MaterialTheme.colorScheme.surfaceContainerHigh
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.dialog),
                verticalArrangement = Arrangement.spacedBy(Spacing.page)
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.item, Alignment.End)
                ) {
                    TextButton(onClick = onDismiss) {
                        Text("Cancel")
                    }
                    Button(
                        onClick = { onConfirm(name) },
                        shapes = ButtonDefaults.shapes(),
                        enabled = name.isNotBlank()
                    ) {
                        Text(confirmLabel)
                    }
                }
            }
        }
    }
}

/**
 * Reads a picked document's name, MIME type and size, and pairs them with a stream opener; any
 * exception during these reads makes the whole result null. The lambda opens the stream only when
 * it is invoked later, so failures at that point fall outside this runCatching.
 */
fun readUpload(context: Context, uri: Uri): DriveUpload? = runCatching {
    var size = -1L
    val resolver = context.contentResolver
    // The two columns are the OpenableColumns display-name and size names. A null cursor or one
    // with no rows leaves name null and size at −1, and a missing column (index −1) or a null size
    // value is skipped the same way.
    val name: String? = resolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex("_display_name")
            val sizeIndex = cursor.getColumnIndex("_size")
            val displayName = if (nameIndex >= 0) cursor.getString(nameIndex) else null
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                size = cursor.getLong(sizeIndex)
            }
            displayName
        } else {
            null
        }
    }
    // Fall back to the descriptor when the provider reports no size
    if (size < 0L) {
        size = runCatching {
            // If opening the descriptor fails or returns null, size stays at −1, so a DriveUpload
            // can carry −1 as an unknown size.
            resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        }.getOrDefault(-1L)
    }
    // A file with no display name is named "upload_" plus the current epoch milliseconds, and a
    // file with no type is sent as application/octet-stream.
    DriveUpload(
        name ?: "upload_${System.currentTimeMillis()}",
        resolver.getType(uri) ?: "application/octet-stream",
        size
    ) { openInputStreamOrNull(resolver, uri) }
}.getOrNull()

/**
 * Builds a row's secondary text. For example, a file of 1536 bytes with a positive modified time
 * gives "1.5 KB · " followed by the medium-style date, while a folder with modified 0 gives just
 * "Folder".
 */
fun entryDetails(entry: DriveEntry): String {
    // modified is read as epoch milliseconds, and zero or negative means unknown, which drops the
    // date part.
    val date = if (entry.modified > 0L) {
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(entry.modified))
    } else {
        null
    }
    val size = when {
        entry.isFolder -> "Folder"
        entry.isGoogleDoc -> "Google document"
        // A regular file with a negative size shows no size part, and if the date is also missing
        // the list is empty and the result falls back to "—".
        entry.size >= 0 -> formatDriveBytes(entry.size)
        else -> null
    }
    val text = listOfNotNull(size, date).joinToString(" · ")
    return text.ifBlank { "—" }
}

/**
 * Divides by 1024 until the value is below 1024 or the unit reaches TB. For example, 1536 becomes
 * 1.5 KB after one step, 1023 stays "1023 B", and 5 × 1024⁵ stops at TB as "5120.0 TB". Negative
 * input returns "—".
 */
fun formatDriveBytes(bytes: Long): String {
    if (bytes < 0) return "—"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var index = 0
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index += 1
    }
    // Plain bytes print as a whole number, and larger units get one decimal through String.format
    // with the default locale, so some locales show a comma separator.
    return if (index == 0) "$bytes B" else String.format("%.1f %s", value, units[index])
}

/**
 * Returns a non-null stream, or throws IllegalStateException with this message when the resolver
 * returns null.
 */
private fun openInputStreamOrNull(resolver: ContentResolver, uri: Uri): InputStream {
    return resolver.openInputStream(uri) ?: error("The file couldn't be opened.")
}

/*
 * Shows a screen that finds media servers on demand, browses their folders and hands playable
 * items to another app. All state lives in remembered variables: rootDevices holds the servers
 * found, currentDevice, entries and pathStack describe the folder being shown, and loading, done
 * and error drive the status rows. Data is loaded only by scan() and open(), and both toggle
 * loading around a coroutine on the composition's scope. navigateUp, the back handler and the
 * top-bar back button move through pathStack by calling open without pushing. A null currentDevice
 * selects the server list; otherwise the list shows the entries of the container on top of
 * pathStack.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlinx.coroutines.launch

@Composable
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
fun DlnaBrowserScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered so one client instance survives recomposition and serves both discovery and
    // browsing.
    val client = remember { DlnaClient() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Servers from the last scan; only scan() replaces them, so they are still listed after
    // leaving a server.
    var rootDevices by remember { mutableStateOf<List<DlnaDevice>>(emptyList()) }
    // Null means the server list is shown; open() sets it only after a successful browse, and
    // scan(), the back handler and the back button clear it.
    var currentDevice by remember { mutableStateOf<DlnaDevice?>(null) }
    // Children of the shown container; a failed browse leaves them unchanged, so the previous
    // listing stays visible under the error card.
    var entries by remember { mutableStateOf<List<DlnaEntry>>(emptyList()) }
    // Browsed containers as (object id, title), root first.
    var pathStack by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // True while a scan or browse runs; it shows the progress row, disables refresh and hides the
    // empty-state texts.
    var loading by remember { mutableStateOf(false) }
    // Set after the first scan finishes and never reset, so the start button appears only before
    // the first scan.
    var done by remember { mutableStateOf(false) }
    // Message of the last failed browse, cleared whenever a scan or browse starts; a failure whose
    // exception has no message leaves it null and no error card appears.
    var error by remember { mutableStateOf<String?>(null) }

    // Loads the children of container id on device; push appends (id, name) to pathStack only when
    // the browse succeeds. Example: tapping folder "Music" with id "12" while the stack is [("0",
    // "Srv")] gives [("0", "Srv"), ("12", "Music")]. Callers that set the stack themselves pass
    // false.
    fun open(device: DlnaDevice, id: String, name: String, push: Boolean) {
        scope.launch {
            loading = true
            error = null
            // browse yields a Result: success swaps in the listing and device, failure only
            // records the message.
            client.browse(device, id)
                .onSuccess {
                    entries = it
                    currentDevice = device
                    pathStack = if (push) pathStack + (id to name) else pathStack
                }
                .onFailure { error = it.message }
            // Reached after both success and failure, so the progress row always clears.
            loading = false
        }
    }

    // Wipes all browse state before discovering, so the server list, with its "Looking for media
    // servers" text, shows during the scan.
    fun scan() {
        scope.launch {
            loading = true
            error = null
            currentDevice = null
            entries = emptyList()
            pathStack = emptyList()
            rootDevices = client.discover()
            // Set even when nothing is found, which switches the empty server list from the start
            // button to the not-found note.
            done = true
            loading = false
        }
    }

    // Pops the current container and reloads its parent, or the root container "0" when none is left.
    fun navigateUp() {
        // With no device shown there is nothing to go up from.
        val device = currentDevice ?: return
        // The stack is shortened before the browse runs, so the subtitle shows the parent at once.
        // Example: [("0","Srv"),("12","Music"),("34","Rock")] becomes [("0","Srv"),("12","Music")]
        // and container "12" is reopened.
        val path = pathStack.dropLast(1)
        pathStack = path
        val parent = path.lastOrNull()
        if (parent == null) {
            // push is false, so the stack stays empty after this reload.
            open(device, "0", device.name, false)
            return
        }
        open(device, parent.first, parent.second, false)
    }

    // Enabled only while a server is open; on the server list the press is left to other back
    // handlers and onBack is not called.
    BackHandler(enabled = currentDevice != null) {
        // Deeper than the server's root: go up one level; at the root, return to the server list
        // while keeping rootDevices.
        if (pathStack.size > 1) {
            navigateUp()
        } else {
            currentDevice = null
            entries = emptyList()
            pathStack = emptyList()
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                currentDevice?.name ?: "Media servers",
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Title of the container on top of the stack; at a server's root this
                            // repeats the device name, because tapping a server seeds the stack
                            // with ("0", device.name).
                            val subtitle = pathStack.lastOrNull()?.second
                            if (subtitle != null) {
                                Text(
                                    subtitle,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (pathStack.size > 1) {
                                    // Same order as the back handler: up a level, then out to the
                                    // server list, and only from the server list does onBack leave
                                    // the screen.
                                    navigateUp()
                                } else if (currentDevice != null) {
                                    currentDevice = null
                                    entries = emptyList()
                                    pathStack = emptyList()
                                } else {
                                    onBack()
                                }
                            },
                            shapes = IconButtonDefaults.shapes(),
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { scan() },
                            shapes = IconButtonDefaults.shapes(),
                            enabled = !loading,
                        ) {
                            // Refresh runs scan(), which also drops the open server and path; it
                            // is disabled while any load runs.
                            Icon(Icons.Default.Refresh, contentDescription = "Scan again")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.contentPadding,
                top = padding.calculateTopPadding() + Dimens.itemSpacing,
                end = Dimens.contentPadding,
                bottom = padding.calculateBottomPadding() + Dimens.bottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The busy row sits above the error and content items; its text tells a discovery,
            // with no device yet, from a folder load.
            if (loading) {
                item(key = "busy") {
                    Column(
                        modifier = Modifier.padding(bottom = Dimens.itemSpacing),
                        verticalArrangement = Arrangement.spacedBy(Dimens.sectionSpacing),
                    ) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        Text(
                            if (currentDevice == null) "Looking for media servers\u2026" else "Loading\u2026",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Copied to a local because a delegated var cannot be smart-cast to non-null inside
            // the item lambda.
            val message = error
            if (message != null) {
                item(key = "error") {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.itemSpacing),
                        shape = AppShapes.card,
                        color = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ) {
                        Text(
                            message,
                            modifier = Modifier.padding(Dimens.contentPadding),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Without a device, precedence is: start button before any scan, not-found note after
            // an empty scan, else the servers; while a scan runs with no servers yet only the busy
            // row shows.
            if (currentDevice == null) {
                if (!done && !loading) {
                    item(key = "start") {
                        Button(
                            onClick = { scan() },
                            shapes = ButtonDefaults.shapes(),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Scan for media servers")
                        }
                    }
                } else if (rootDevices.isEmpty() && !loading) {
                    item(key = "none") {
                        Text(
                            "No media servers found",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    itemsIndexed(rootDevices, key = { _, device -> device.location }) { index, device ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The root entry is seeded before the browse, and open gets push
                                // false so the root is not pushed twice.
                                pathStack = listOf("0" to device.name)
                                open(device, "0", device.name, false)
                            },
                            shape = groupedItemShape(index, rootDevices.size),
                            color = MaterialTheme.colorScheme.surfaceContainer,
                        ) {
                            // The supporting line shows the host of the location URL; a malformed
                            // location makes URL() throw, and the whole string is shown instead.
                            ListItem(
                                headlineContent = { Text(device.name) },
                                supportingContent = {
                                    Text(runCatching { URL(device.location).host }.getOrDefault(device.location))
                                },
                                leadingContent = { Icon(Icons.Default.Dns, contentDescription = null) },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            )
                        }
                    }
                }
            } else if (entries.isEmpty() && !loading) {
                // Shown only once a browse has finished with no children; during a load the busy
                // row alone shows.
                item(key = "empty-folder") {
                    Text(
                        "This folder is empty",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // The index prefix keeps keys unique even if a server lists the same id twice, as
                // in "0:42" and "1:42".
                itemsIndexed(entries, key = { index, entry -> "$index:${entry.id}" }) { index, entry ->
                    Surface(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Read when tapped; the tap does nothing if the device was cleared
                            // meanwhile.
                            val device = currentDevice ?: return@clickable
                            // Folders open one level deeper and are pushed on success; only
                            // non-containers go on to playback.
                            if (entry.isContainer) {
                                open(device, entry.id, entry.title, true)
                                return@clickable
                            }
                            val url = entry.resourceUrl
                            // A null or blank URL cannot be opened, so a snackbar explains
                            // instead; showSnackbar suspends, hence its own coroutine.
                            if (url.isNullOrBlank()) {
                                scope.launch { snackbarHostState.showSnackbar("This item has no stream URL") }
                                return@clickable
                            }
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(Uri.parse(url), entry.mimeType ?: "*/*")
                            // Lets the activity start even when the context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // startActivity throws when no app handles the intent; runCatching
                            // turns any throw into false, which leads to the snackbar below.
                            val started = runCatching {
                                context.startActivity(intent)
                                true
                            }.getOrDefault(false)
                            if (!started) {
                                scope.launch { snackbarHostState.showSnackbar("No app on this device can play that") }
                            }
                        },
                        shape = groupedItemShape(index, entries.size),
                        color = MaterialTheme.colorScheme.surfaceContainer,
                    ) {
                        ListItem(
                            headlineContent = {
                                Text(entry.title, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            },
                            supportingContent = {
                                Text(
                                    buildString {
                                        // Example: a non-container with mimeType "video/mp4" and
                                        // sizeBytes 0 reads "video/mp4"; with no MIME type it
                                        // reads "Media". The formatted size follows a middle dot
                                        // only when sizeBytes is positive.
                                        if (entry.isContainer) {
                                            append("Folder")
                                        } else {
                                            append(entry.mimeType ?: "Media")
                                            if (entry.sizeBytes > 0L) {
                                                append(" \u00b7 ")
                                                append(FormatHelper.formatFileSize(entry.sizeBytes))
                                            }
                                        }
                                    }
                                )
                            },
                            leadingContent = {
                                Icon(
                                    if (entry.isContainer) Icons.Default.Folder else Icons.Default.Movie,
                                    contentDescription = null,
                                    modifier = Modifier.size(22.dp),
                                )
                            },
                            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                        )
                    }
                }
            }
        }
    }
}

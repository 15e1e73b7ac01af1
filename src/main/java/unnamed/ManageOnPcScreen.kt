/*
 * Renders desktop sharing from two manager flows. The server state drives one card: starting,
 * running (link, share, copy, received count, stop) or stopped (error, start). Transfer rows
 * follow the card. The settings become switch rows, and each switch saves a changed copy of the
 * whole settings through saveConfig. The share and copy helpers act only on the URL string they
 * are given.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Manage on PC: starts the Wi-Fi HTTP server, shows the link (with its one-time key) to open on
 * the computer, the sharing permissions and the files moving between phone and PC. Starting
 * needs Pro; the manager reports the refusal as the card's error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageOnPcScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val manager = LocalAppContainer.current.pcServerManager()
    val context = LocalContext.current
    // collectAsStateWithLifecycle pauses collection while the screen is below STARTED, so both
    // values resume from the flows' latest state.
    val state by manager.state.collectAsStateWithLifecycle()
    val settings by manager.settings.collectAsStateWithLifecycle()

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { ManageOnPcComposables.desktopSharingTitle() },
                    navigationIcon = { IconButton(onClick = onBack) { ManageOnPcComposables.backIcon() } },
                    colors = topBarColors(),
                )
            }
        },
    ) { padding ->
        val toggles = shareToggles(settings)
        // The Scaffold's top and bottom insets are added to the list padding, so the first and
        // last items clear the bars.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.medium,
                top = padding.calculateTopPadding() + Spacing.small,
                end = Spacing.medium,
                bottom = padding.calculateBottomPadding() + Spacing.large,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            // Fixed keys keep the card and the other single items stable as the transfer rows
            // above the settings come and go.
            item(key = "server") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    // starting is checked first, so a state with both flags set shows the starting
                    // content. The else branch covers every stopped state, with or without an
                    // error.
                    when {
                        state.starting -> ManageOnPcComposables.serverStartingContent()
                        state.running -> Column(
                            modifier = Modifier.padding(NotebookSpacing.contentPadding),
                            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing),
                        ) {
                            ManageOnPcComposables.networkIcon()
                            Text("Open this address in a browser on your computer:", style = MaterialTheme.typography.bodyMedium)
                            // A running state without a URL shows an empty line. Share and copy
                            // then receive an empty string.
                            Text(state.url.orEmpty(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                            Row(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing)) {
                                FilledTonalButton(onClick = { shareLink(context, state.url.orEmpty()) }) {
                                    ManageOnPcComposables.shareButton(this)
                                }
                                FilledTonalButton(onClick = { copyLink(context, state.url.orEmpty()) }) {
                                    ManageOnPcComposables.copyButton(this)
                                }
                            }
                            // The received count is shown only once at least one file has arrived.
                            if (state.receivedCount > 0) {
                                Text("${state.receivedCount} file(s) received from the computer", style = MaterialTheme.typography.bodySmall)
                            }
                            // The stop and start buttons pass bound references, so each click
                            // calls the manager directly; this screen keeps no state of its own
                            // for them.
                            OutlinedButton(onClick = manager::stopInBackground) { ManageOnPcComposables.stopServerButton(this) }
                        }
                        else -> Column(
                            modifier = Modifier.padding(NotebookSpacing.contentPadding),
                            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.itemSpacing),
                        ) {
                            ManageOnPcComposables.networkIcon()
                            Text(
                                "Share this phone's files with a computer on the same Wi-Fi.",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // An error is shown only in the stopped branch. A starting or running
                            // state hides it.
                            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                            Button(onClick = manager::startServer) { ManageOnPcComposables.startServerButton(this) }
                        }
                    }
                }
            }
            // Rows are keyed by transfer id, so the ids must be unique within the list; LazyColumn
            // rejects duplicate keys.
            if (state.transfers.isNotEmpty()) {
                itemsIndexed(state.transfers, key = { _, t -> "transfer_${t.id}" }) { _, transfer ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.small)) {
                        Text(transfer.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                        val progress = transfer.progress
                        // A running transfer with a known progress gets a filling bar, and one
                        // without a known progress gets an indeterminate bar. A finished transfer
                        // shows "Received" for COMPLETED and otherwise its error, or "Failed" when
                        // there is none.
                        if (transfer.status == PcTransferState.RUNNING) {
                            if (progress != null) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                            else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        } else {
                            Text(
                                if (transfer.status == PcTransferState.COMPLETED) "Received" else transfer.error ?: "Failed",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
            item(key = "settings_header") { ManageOnPcComposables.desktopSharingDescription(this) }
            // Keys come from the labels, which are all distinct. The index and the row count pick
            // the grouped shape. Each switch builds a copy of the settings with one field changed
            // and saves the whole settings object.
            itemsIndexed(toggles, key = { _, t -> "toggle_${t.first}" }) { index, (label, checked, change) ->
                Surface(shape = groupedItemShape(index, toggles.size), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    ListItem(
                        headlineContent = { Text(label) },
                        trailingContent = { Switch(checked = checked, onCheckedChange = { manager.saveConfig(change(it)) }) },
                    )
                }
            }
            // The privacy note is always the last item, below the switches.
            item(key = "privacy") { ManageOnPcComposables.privacyNoteCard(this) }
        }
    }
}

/** Label, current value and how to apply a change, for each sharing permission. */
private fun shareToggles(settings: PcShareSettings): List<Triple<String, Boolean, (Boolean) -> PcShareSettings>> = listOf(
    Triple("Images", settings.images) { v: Boolean -> settings.copy(images = v) },
    Triple("Videos", settings.videos) { v: Boolean -> settings.copy(videos = v) },
    Triple("Audio", settings.audio) { v: Boolean -> settings.copy(audio = v) },
    Triple("Documents", settings.documents) { v: Boolean -> settings.copy(documents = v) },
    Triple("Other files", settings.other) { v: Boolean -> settings.copy(other = v) },
    Triple("Allow uploads", settings.uploads) { v: Boolean -> settings.copy(uploads = v) },
    Triple("Rename, move and delete", settings.manageFiles) { v: Boolean -> settings.copy(manageFiles = v) },
    Triple("List installed apps", settings.indexApps) { v: Boolean -> settings.copy(indexApps = v) },
    Triple("Open app settings from the PC", settings.manageApps) { v: Boolean -> settings.copy(manageApps = v) },
)

/**
 * Sends the URL as plain text through a system chooser that has no title.
 */
private fun shareLink(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the chooser. runCatching drops any
    // exception, so a failed launch leaves the screen as it was.
    runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Replaces the clipboard with the URL, labelled "Manage on PC"; no confirmation is shown here.
 */
private fun copyLink(context: Context, url: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Manage on PC", url))
}

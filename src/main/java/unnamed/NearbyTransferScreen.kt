/*
 * Lets the user send or receive one file over Wi-Fi Direct by driving the shared nearby transfer
 * manager and drawing its UI state. NearbyTransferScreen keeps only local choices: which flow is
 * showing, the picked file's name, and an action held back until a permission result arrives.
 * Everything else, such as peers, status, progress and blockers, comes from manager.uiState. The
 * manager is initialized on entry, stopped on disposal and rechecked on every resume. Sending goes
 * through the file picker, queryFileInfo, the permission gate and prepareSend, while receiving
 * goes through the permission gate and prepareReceive. Tapping a peer calls connectToPeer.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyTransferScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One manager from the app container owns discovery, connection and transfer, and this screen
    // only reads its state and forwards user actions to it.
    val manager = LocalAppContainer.current.nearbyTransferManager
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so state
    // changes made in the background show up on return.
    val uiState by manager.uiState.collectAsStateWithLifecycle()

    // These values are held with remember, not in the manager, so they last only as long as this
    // composition does.
    var mode by remember { mutableStateOf(TransferMode.CHOOSE) }
    var selectedFileName by remember { mutableStateOf<String?>(null) }
    // Holds the action to run once the permission dialog grants access; it is cleared after every
    // result so it can run at most once.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // From API 33 (TIRAMISU), Wi-Fi Direct discovery needs NEARBY_WIFI_DEVICES; older releases
    // require fine location instead.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted: Boolean ->
        manager.checkReadiness()
        if (granted) pendingAction?.invoke()
        pendingAction = null
    }

    // Runs the action right away, or asks for the permission first and runs it once granted.
    fun runOrRequestPermission(action: () -> Unit) {
        // checkReadiness both refreshes the blocker and returns it, and only PERMISSION defers the
        // action. Any other blocker, such as Wi-Fi being off, still lets the action run at once,
        // and the blocker card reports the problem.
        if (manager.checkReadiness() == BlockerReason.PERMISSION) {
            pendingAction = action
            permissionLauncher.launch(permission)
            return
        }
        action()
    }

    // OpenDocument hands back null when the user cancels the picker, and the callback then leaves
    // the screen untouched.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // If the file can't be queried, the mode stays CHOOSE and nothing is prepared.
        val info = queryFileInfo(context, uri) ?: return@rememberLauncherForActivityResult
        // The name and the SEND mode are set before the permission gate, so the send view shows
        // even if the permission is then denied.
        selectedFileName = info.name
        mode = TransferMode.SEND
        runOrRequestPermission {
            manager.prepareSend(info)
        }
    }

    // Keyed on Unit, this effect runs initialize once when the screen enters composition and
    // stopAll once when it leaves.
    DisposableEffect(Unit) {
        manager.initialize()
        onDispose { manager.stopAll() }
    }

    // Re-check readiness whenever the screen returns to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, the observer is registered again if the owner changes. The
    // resume check picks up changes the user made in the settings screens that the blocker card
    // opens.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) manager.checkReadiness()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Returns the screen to the two-card menu and drops any connection. The user stays on this
    // screen, because onBack is not called.
    fun resetToMenu() {
        mode = TransferMode.CHOOSE
        selectedFileName = null
        manager.disconnect()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Nearby Transfer") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
                colors = topBarColors(),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(horizontal = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
        ) {
            Spacer(Modifier.size(Spacing.small))

            val blocker = uiState.blocker
            if (blocker != null) {
                // Falls back to a generic message when the manager gives a blocker without any
                // text.
                val message = if (uiState.message.isBlank()) "Something is stopping nearby transfer." else uiState.message
                val actionLabel = blockerActionLabel(blocker)
                // UNSUPPORTED gets no action at all, so BlockerCard shows no button for it; its
                // label is also blank.
                val onAction: (() -> Unit)? = if (blocker == BlockerReason.UNSUPPORTED) {
                    null
                } else {
                    {
                        when (blocker) {
                            BlockerReason.PERMISSION -> {
                                // Clearing pendingAction here means a grant from this button only
                                // refreshes readiness and does not replay an earlier send or
                                // receive.
                                pendingAction = null
                                permissionLauncher.launch(permission)
                            }
                            BlockerReason.WIFI_OFF -> openSettings(context, Settings.ACTION_WIFI_SETTINGS)
                            BlockerReason.LOCATION_OFF -> openSettings(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            BlockerReason.UNSUPPORTED -> Unit
                        }
                    }
                }
                BlockerCard(message, actionLabel, onAction)
            }

            if (mode == TransferMode.CHOOSE) {
                Text(
                    text = "Send files straight between two phones over Wi-Fi Direct — no internet, no router, and nothing uploaded anywhere. Open this screen on both phones.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                ActionCard(
                    icon = Icons.AutoMirrored.Filled.Send,
                    title = "Send a file",
                    description = "Pick a file, then choose the other phone",
                    onClick = { pickFile.launch(arrayOf("*/*")) },
                )
                // The mode switches to RECEIVE before the permission gate, so the receive view
                // appears even while the dialog is pending.
                ActionCard(
                    icon = Icons.AutoMirrored.Filled.CallReceived,
                    title = "Receive",
                    description = "Wait for the other phone to send you something",
                    onClick = {
                        mode = TransferMode.RECEIVE
                        runOrRequestPermission {
                            manager.prepareReceive()
                        }
                    },
                )
            }

            if (mode == TransferMode.SEND) {
                // The name is copied to a local val so it can be smart-cast to non-null; a
                // delegated state property can't be smart-cast.
                val fileName = selectedFileName
                if (fileName != null) {
                    Text(
                        text = "Sending: $fileName",
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 2,
                    )
                }
            }

            if (mode == TransferMode.RECEIVE) {
                Text(
                    text = "Ready to receive. On the other phone tap Send, pick a file, then choose this phone.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The device name is shown only once the manager reports a non-blank name.
                if (uiState.deviceName.isNotBlank()) {
                    Text(
                        text = "This phone shows up as “${uiState.deviceName}”.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            // The peer list shows in the send and receive views until a transfer starts or
            // finishes. With status ERROR, for example, the list still shows so the user can try
            // another peer.
            if (mode != TransferMode.CHOOSE &&
                uiState.status != NearbyTransferStatus.TRANSFERRING &&
                uiState.status != NearbyTransferStatus.DONE
            ) {
                Text(
                    text = "Nearby devices",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                if (uiState.peers.isEmpty()) {
                    Text(
                        text = "Looking… make sure the other phone is on this screen too. It can take up to a minute for the two to see each other.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (uiState.role == TransferRole.RECEIVE) {
                    // This hint shows only on the receiving side once peers are visible.
                    // Connecting can be started from either phone.
                    Text(
                        text = "Nothing to do here unless the other phone can't see you — then tap it yourself.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // An empty peers list adds no rows; the "Looking…" text above covers that case.
                for (peer in uiState.peers) {
                    PeerRow(
                        peer = peer,
                        onConnect = { manager.connectToPeer(peer) },
                    )
                }
            }

            // The message shows here only when there is no blocker, because the blocker card
            // already shows the same text.
            if (uiState.message.isNotBlank() && uiState.blocker == null) {
                Text(
                    text = uiState.message,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            if (uiState.status == NearbyTransferStatus.TRANSFERRING) {
                // isIndeterminate comes from the manager, and the bar then animates without a fill
                // amount. Otherwise progress is read through a lambda as a 0 to 1 fraction, so
                // 0.25 fills a quarter of the bar.
                if (uiState.isIndeterminate) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(
                        progress = { uiState.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // A saved path shows only when status is DONE and the manager has a staged file. A
            // staged file alone, while the transfer is still running, shows nothing.
            val savedPath = uiState.stagedFile?.path?.takeIf { uiState.status == NearbyTransferStatus.DONE }
            if (savedPath != null) {
                Text(
                    text = "Saved to $savedPath",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Both the finished state and the failed state offer this button, and it calls
            // resetToMenu rather than onBack.
            if (uiState.status == NearbyTransferStatus.DONE || uiState.status == NearbyTransferStatus.ERROR) {
                OutlinedButton(
                    onClick = { resetToMenu() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("← Back")
                }
            }

            Spacer(Modifier.size(Spacing.extraLarge))
        }
    }
}

/**
 * Draws a warning card with the blocker message and, when there is something the user can do, a
 * single button for it.
 */
@Composable
fun BlockerCard(
    message: String,
    actionLabel: String,
    onAction: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The button needs both a callback and a non-blank label. UNSUPPORTED fails both
            // checks, so its card has only the message.
            if (onAction != null && !actionLabel.isBlank()) {
                Button(onClick = onAction) {
                    Text(actionLabel)
                }
            }
        }
    }
}

@Composable
fun ActionCard(
    icon: ImageVector,
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // The clickable modifier makes the whole card the tap target, not just the text.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Row(
            modifier = Modifier.padding(Spacing.large),
            horizontalArrangement = Arrangement.spacedBy(Spacing.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Draws one discovered peer. The row stays tappable even when the peer is marked unavailable; only
 * a note is added underneath.
 */
@Composable
fun PeerRow(
    peer: PeerDevice,
    onConnect: () -> Unit,
) {
    Surface(
        onClick = onConnect,
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.PhoneAndroid,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) lets the name column take the width left over after the icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = peer.name,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (!peer.isAvailable) {
                    Text(
                        text = "Busy or already connected",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Maps each blocker to its button label. The empty label for UNSUPPORTED is what keeps BlockerCard
 * from drawing a button.
 */
fun blockerActionLabel(blocker: BlockerReason): String = when (blocker) {
    BlockerReason.PERMISSION -> "Allow"
    BlockerReason.WIFI_OFF -> "Open Wi-Fi settings"
    BlockerReason.LOCATION_OFF -> "Open Location settings"
    BlockerReason.UNSUPPORTED -> ""
}

/**
 * Reads a picked document's display name and size into an OutgoingFile. The stream is opened only
 * later, when the file's open lambda is called. Any exception thrown while querying, including a
 * SecurityException from the provider, makes the result null.
 */
fun queryFileInfo(context: Context, uri: Uri): OutgoingFile? = runCatching {
    var name: String? = null
    // A size of -1 means unknown, and it stays -1 if neither the cursor nor the file descriptor
    // can supply a size.
    var size = -1L
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (nameIndex >= 0) name = cursor.getString(nameIndex)
            // The SIZE column may be null when the provider doesn't know the size, so null is
            // checked before getLong, which would otherwise give 0.
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
        }
    }
    val resolver = context.contentResolver
    // Example: if the provider returns a null SIZE, size is still -1 here, and the file
    // descriptor's statSize (say 2048000) is used instead. statSize can itself be -1 when the
    // descriptor has no fixed length.
    if (size < 0) {
        size = runCatching {
            resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        }.getOrDefault(-1L)
    }
    OutgoingFile(
        name = name ?: "file_${System.currentTimeMillis()}",
        size = size,
        open = { resolver.openInputStream(uri) ?: error("The file couldn't be opened for sending.") },
    )
}.getOrNull()

/**
 * Opens a system settings screen by its action string. FLAG_ACTIVITY_NEW_TASK lets a non-activity
 * context start it, and runCatching swallows the ActivityNotFoundException thrown on devices that
 * lack that screen.
 */
fun openSettings(context: Context, action: String) {
    runCatching {
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Which of the screen's flows the user picked. */
private enum class TransferMode { CHOOSE, SEND, RECEIVE }

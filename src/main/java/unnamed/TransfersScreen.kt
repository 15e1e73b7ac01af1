/*
 * Renders the transfer queue held by the app's TransferManager as a scrolling list, with a
 * placeholder when there are no transfers. TransfersScreen reads the manager's transfers flow and
 * splits it into an active section and a finished section. It renders each transfer with
 * TransferCard, which picks the progress bar, status line and buttons from the transfer's status.
 * The Pause, Resume, Cancel, Retry and Clear buttons only call back into the manager. The screen
 * then redraws from the next value the flow emits.
 */
package unnamed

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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import com.elmedor.fylofilemanager.data.transfer.TransferManager

/**
 * Top-level screen; the manager comes from the composition-local app container, so this must be
 * composed under a provider of LocalAppContainer.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun TransfersScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val transferManager = LocalAppContainer.current.transferManager
    // Collected with lifecycle awareness, so collection stops while the screen is below the
    // STARTED state and the last value is kept for display.
    val transfers by transferManager.transfers.collectAsStateWithLifecycle()
    // Active transfers run oldest first so the queue reads in start order; both lists are rebuilt
    // on every recomposition from the full snapshot.
    val active = transfers.filter { !it.isFinished }.sortedBy { it.createdAt }
    // Finished transfers show newest first. The two filters split on isFinished, so each transfer
    // lands in exactly one section.
    val finished = transfers.filter { it.isFinished }.sortedByDescending { it.createdAt }
    val background = MaterialTheme.colorScheme.background

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(text = "Transfers") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        if (finished.isNotEmpty()) {
                            // Shown only when there is something finished to clear; the list
                            // itself changes once the manager emits a new transfers value.
                            TextButton(onClick = { transferManager.clearFinished() }) { Text(text = "Clear") }
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        containerColor = background
    ) { padding ->
        if (transfers.isEmpty()) {
            // Fills the scaffold's content area, inset by its padding, so the message centres
            // below the top bar.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                EmptyState(
                    "No transfers",
                    "Copy or move files (e.g. drag between panes in dual-pane mode) and they'll queue here."
                )
            }
            // Ends the content lambda early so the list below is not composed while the empty
            // message is shown.
            return@Scaffold
        }
        // Content padding adds the scaffold's top and bottom insets to the list's own spacing, so
        // the first card clears the top bar and the last one has extra bottom room.
        LazyColumn(
            contentPadding = PaddingValues(
                start = NotebookSpacing.lg,
                top = padding.calculateTopPadding() + NotebookSpacing.sm,
                end = NotebookSpacing.lg,
                bottom = padding.calculateBottomPadding() + NotebookSpacing.xl
            ),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.md)
        ) {
            if (active.isNotEmpty()) {
                item { SectionTitle(title = "Active") }
                // Items are keyed by transfer id so a card keeps its state when the list re-sorts.
                // LazyColumn requires keys to be unique across both sections.
                items(active, key = { it.id }) { transfer ->
                    TransferCard(transfer = transfer, manager = transferManager)
                }
            }
            if (finished.isNotEmpty()) {
                item { SectionTitle(title = "Finished") }
                items(finished, key = { it.id }) { transfer ->
                    TransferCard(transfer = transfer, manager = transferManager)
                }
            }
        }
    }
}

/**
 * Small heading placed as its own lazy item above each section.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = NotebookSpacing.xs, bottom = NotebookSpacing.xxs),
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * One transfer's card, with a header row holding the label and type, optional per-file bars, and a
 * body chosen by status.
 */
@Composable
private fun TransferCard(transfer: Transfer, manager: TransferManager) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(NotebookSpacing.md),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.xs)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = transfer.label,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // Turns the type's name into sentence case in a fixed locale; for example COPY
                // becomes Copy, whatever the device language.
                Text(
                    text = transfer.type.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The per-file stack appears only when the transfer reports per-file progress.
            if (transfer.fileProgress.isNotEmpty()) {
                FileProgressStack(transfer = transfer)
            }

            when (transfer.status) {
                // These three states are the unfinished ones that get a bar, a status line and
                // controls.
                TransferStatus.RUNNING, TransferStatus.PAUSED, TransferStatus.QUEUED -> {
                    if (transfer.status == TransferStatus.QUEUED) {
                        // A queued transfer has no meaningful fraction yet, so it gets the
                        // indeterminate, animated bar.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    } else {
                        // Progress is passed as a lambda, so the indicator reads the value when it
                        // draws.
                        LinearProgressIndicator(
                            progress = { transfer.progress },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = statusText(transfer),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Pause appears only while running and Resume only while paused. A queued
                        // transfer gets neither and can only be cancelled.
                        if (transfer.status == TransferStatus.RUNNING) {
                            IconButton(onClick = { manager.pauseTransfer(transfer.id) }) {
                                Icon(imageVector = Icons.Filled.Pause, contentDescription = "Pause")
                            }
                        } else if (transfer.status == TransferStatus.PAUSED) {
                            IconButton(onClick = { manager.resumeTransfer(transfer.id) }) {
                                Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Resume")
                            }
                        }
                        // Cancel is offered in all three unfinished states.
                        IconButton(onClick = { manager.cancelTransfer(transfer.id) }) {
                            Icon(imageVector = Icons.Filled.Close, contentDescription = "Cancel")
                        }
                    }
                }
                TransferStatus.COMPLETED -> {
                    // For ENTRIES the totalBytes field holds a count, not a size, so it is printed
                    // raw; a total of 12 reads Completed · 12 entries.
                    Text(
                        text = if (transfer.progressUnit == ProgressUnit.ENTRIES) "Completed \u00b7 " + transfer.totalBytes + " entries"
                        else "Completed \u00b7 " + FormatHelper.formatFileSize(transfer.totalBytes),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                TransferStatus.FAILED -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to a generic word when the transfer carries no error message.
                        // Two lines are allowed so longer messages stay readable.
                        Text(
                            text = transfer.error ?: "Failed",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.error,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Failed and cancelled transfers both offer Retry through the same manager
                        // call.
                        IconButton(onClick = { manager.retryTransfer(transfer.id) }) {
                            Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Retry")
                        }
                    }
                }
                TransferStatus.CANCELLED -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Cancelled",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        IconButton(onClick = { manager.retryTransfer(transfer.id) }) {
                            Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Retry")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lists up to five files, each with a name row, a moved/total size label and its own bar.
 */
@Composable
fun FileProgressStack(transfer: Transfer) {
    Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.sm)) {
        // Only the first five files are listed individually.
        for (file in transfer.fileProgress.take(5)) {
            Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.xxs)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = file.name,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = FormatHelper.formatFileSize(file.bytesMoved) + " / " + FormatHelper.formatFileSize(file.total),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A file marked done is forced full, even if its byte counts lag. Otherwise the
                // ratio is clamped to 0..1, so 3 of 4 units gives 0.75. A zero total gives 0
                // rather than dividing by zero.
                LinearProgressIndicator(
                    progress = { if (file.done) 1f else if (file.total > 0L) (file.bytesMoved.toFloat() / file.total).coerceIn(0f, 1f) else 0f },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // With eight files, five are drawn and this line reads +3 more files.
        if (transfer.fileProgress.size > 5) {
            Text(
                text = "+" + (transfer.fileProgress.size - 5) + " more files",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Builds the one-line status under the bar for running, paused and queued cards. Other statuses
 * fall through to the plain amount.
 */
fun statusText(transfer: Transfer): String {
    // Truncates rather than rounds, so progress 0.456 shows 45% and the display reaches 100 only
    // at a full 1.0.
    val percent = (transfer.progress * 100.0f).toInt()
    // In ENTRIES mode movedBytes and totalBytes are treated as entry counts, for example 3 / 10
    // entries. In any other mode they are formatted as sizes.
    val amount = if (transfer.progressUnit == ProgressUnit.ENTRIES) {
        "" + transfer.movedBytes + " / " + transfer.totalBytes + " entries"
    } else {
        FormatHelper.formatFileSize(transfer.movedBytes) + " / " + FormatHelper.formatFileSize(transfer.totalBytes)
    }
    return when (transfer.status) {
        TransferStatus.RUNNING -> {
            // Speed is shown only for byte-based progress with a positive rate, since a per-second
            // size makes no sense for entry counts.
            val speed = if (transfer.bytesPerSec > 0L && transfer.progressUnit == ProgressUnit.BYTES) {
                " \u00b7 " + FormatHelper.formatFileSize(transfer.bytesPerSec) + "/s"
            } else {
                ""
            }
            // The ETA part is omitted when remainingTime is null. Otherwise it is converted to
            // Long and formatted as a duration with a left suffix.
            val eta = transfer.remainingTime?.let { " \u00b7 " + formatDuration(it.toLong()) + " left" }
            "$percent% \u00b7 $amount$speed${eta ?: ""}"
        }
        // Paused shows only the amount, with no percent, speed or ETA.
        TransferStatus.PAUSED -> "Paused \u00b7 $amount"
        TransferStatus.QUEUED -> "Queued"
        else -> amount
    }
}


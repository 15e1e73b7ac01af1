/*
 * Shows a progress sheet for one transfer, looked up by id in the transfer manager's flow. It
 * closes itself when that transfer disappears or finishes. On finish it reports the outcome
 * through the callbacks, waits 450 ms, then calls onClose. While the transfer runs, its kind picks
 * the sheet's mode and title. Cancel stops the transfer and closes, while backgrounding only
 * closes.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

@Composable
fun TransferProgressHost(
    transferId: String?,
    onClose: () -> Unit,
    onDone: () -> Unit = {},
    onError: (String) -> Unit = {}
) {
    if (transferId == null) return

    val container = LocalAppContainer.current
    val transfers by container.transferManager.transfers.collectAsStateWithLifecycle()
    val transfer = transfers.firstOrNull { it.id == transferId }

    // A transfer missing from the list closes the host, once per id.
    if (transfer == null) {
        LaunchedEffect(transferId) {
            onClose()
        }
        return
    }

    // Keyed on status, so the outcome is reported once per status change rather than on every
    // progress update.
    LaunchedEffect(transfer.status) {
        if (!transfer.isFinished) return@LaunchedEffect
        when (transfer.status) {
            TransferStatus.COMPLETED -> {
                onError("Done")
                onDone()
            }
            TransferStatus.FAILED -> onError(transfer.error ?: "Transfer failed")
            else -> Unit
        }
        delay(450)
        onClose()
    }

    // A finished transfer renders nothing while the effect above waits to close.
    if (transfer.isFinished) return

    // Only MOVE gets the move mode; every other kind uses the copy mode.
    val mode = when (transfer.type) {
        TransferKind.MOVE -> ProgressKind.MOVE
        else -> ProgressKind.COPY
    }
    val label = when (transfer.type) {
        TransferKind.COMPRESS -> "Compressing…"
        TransferKind.EXTRACT -> "Extracting…"
        TransferKind.MOVE -> "Moving…"
        else -> "Copying…"
    }

    // When totalBytes is zero, progress is null and the sheet gets no fraction.
    OperationSheet(
        transferMode = mode,
        title = label,
        message = "${transfer.currentName} · ${FormatHelper.formatFileSize(transfer.movedBytes)} / ${FormatHelper.formatFileSize(transfer.totalBytes)}",
        progress = if (transfer.totalBytes > 0) transfer.progress else null,
        onCancel = {
            container.transferManager.cancelTransfer(transfer.id)
            onClose()
        },
        onBackground = onClose
    )
}

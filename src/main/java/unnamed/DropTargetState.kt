package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.elmedor.fylofilemanager.data.transfer.TransferManager
import kotlinx.coroutines.channels.Channel

/** Paths dropped on a folder: copied, or moved when [move] is set, into [destDir]. */
data class DropEvent(val sources: List<String>, val destDir: String, val move: Boolean = false)

/** Drops waiting to be handed to the screen's [DropTargetEffect]. */
class DropTargetState {
    internal val drops = Channel<Pair<DropEvent, Map<String, ConflictDecision>>>(Channel.UNLIMITED)

    fun drop(event: DropEvent, conflicts: Map<String, ConflictDecision> = emptyMap()) {
        drops.trySend(event to conflicts)
    }
}

@Composable
fun rememberDropTargetState(): DropTargetState = remember { DropTargetState() }

/** Hands each drop on [state] to [onDrop]. */
@Composable
fun DropTargetEffect(state: DropTargetState, onDrop: (DropEvent, Map<String, ConflictDecision>) -> Unit) {
    LaunchedEffect(state) {
        for ((event, conflicts) in state.drops) onDrop(event, conflicts)
    }
}

/** Queues the copy or move a drop asks for; returns the transfer id. */
fun TransferManager.startDrop(event: DropEvent, conflicts: Map<String, ConflictDecision>): String =
    enqueueTransfer(if (event.move) TransferKind.MOVE else TransferKind.COPY, event.sources, event.destDir, conflicts)

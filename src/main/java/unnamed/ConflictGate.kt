package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds a copy/move [request] until its conflicts are checked; [ConflictGateHost] shows the
 * [conflicts] found, if any.
 */
class ConflictGate {
    var request by mutableStateOf<TransferRequest?>(null)
    var conflicts by mutableStateOf<List<FileConflict>>(emptyList())
        private set

    fun showConflicts(found: List<FileConflict>) {
        conflicts = found
    }

    fun clear() {
        request = null
        conflicts = emptyList()
    }
}

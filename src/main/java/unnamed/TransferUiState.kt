package unnamed

import android.net.Uri

/** State of the nearby transfer screen; stagedFile is the received file once saved. */
data class TransferUiState(
    val status: NearbyTransferStatus = NearbyTransferStatus.IDLE,
    val message: String = "",
    val blocker: BlockerReason? = null,
    val deviceName: String = "",
    val role: TransferRole? = null,
    val peers: List<PeerDevice> = emptyList(),
    val progress: Float = 0f,
    val isIndeterminate: Boolean = false,
    val isConnected: Boolean = false,
    val isGroupOwner: Boolean = false,
    val stagedFile: Uri? = null,
)

/*
 * Snapshot of one PC transfer; progress is the transferred fraction, clamped to the range 0 to 1.
 */
package unnamed

data class PcTransferProgress(
    val id: String,
    val name: String,
    val direction: TransferDirection,
    val transferredBytes: Long = 0,
    val totalBytes: Long = 0,
    val status: PcTransferState = PcTransferState.RUNNING,
    val error: String? = null,
) {
    /**
     * Null when totalBytes is zero or negative; for example, 150 of 100 bytes yields 1.0.
     */
    val progress: Float?
        get() = totalBytes.takeIf { it > 0 }?.let {
            (transferredBytes.toDouble() / it).coerceIn(0.0, 1.0).toFloat()
        }
}

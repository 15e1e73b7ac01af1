package unnamed

/**
 * One step of a long file job for the UI: what is being done (e.g. "Encrypting"), to which item,
 * how many of its bytes are done, and the item's place among all items of the job (both 0 when the
 * job has a single item).
 */
data class TransferProgress(
    val action: String,
    val name: String,
    val bytesDone: Long,
    val bytesTotal: Long,
    val position: Int,
    val count: Int,
) {
    /** 0 to 1; 0 while the size is unknown. */
    val fraction: Float get() = if (bytesTotal > 0L) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
}

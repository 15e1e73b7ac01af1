/*
 * Holds export progress counts; fraction is completed over total bytes, clamped to 0..1, and 0
 * when total is not positive.
 */
package unnamed

data class ApkExportProgress(
    val operation: String,
    val exportedParts: Int,
    val totalParts: Int,
    val completedBytes: Long,
    val totalBytes: Long,
) {
    val fraction: Float
        get() = if (totalBytes <= 0L) 0f else (completedBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
}

package unnamed

internal data class ApkExportProgress(
    val message: String,
    val completedParts: Int,
    val totalParts: Int,
    val bytesCopied: Long,
    val totalBytes: Long,
) {
    /**
     * A total of zero or less shows 0. Overshoot is clamped to 1, and Double division keeps large
     * byte counts precise.
     */
    val fraction: Float
        get() = if (totalBytes <= 0L) 0f else (bytesCopied.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
}

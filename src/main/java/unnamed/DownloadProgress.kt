package unnamed

/** Install state of a search model: its phase, bytes on disk and the text shown for it. */
data class DownloadProgress(
    val phase: DownloadPhase,
    val bytes: Long = 0L,
    val totalBytes: Long = 0L,
    val message: String? = null,
) {
    val fraction: Float
        get() = if (totalBytes > 0L) (bytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat() else 0f
}

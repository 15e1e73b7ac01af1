package unnamed

/** Install state of a verified model pack; bytesDownloaded stays within 0..totalBytes. */
data class DownloadState(
    val status: DownloadStatus,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val message: String? = null,
) {
    val progress: Float
        get() = if (totalBytes > 0L) (bytesDownloaded.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat() else 0f
}

package unnamed

/**
 * A single file operation and its progress.
 * [movedBytes] counts the part of [totalBytes] that has been moved so far.
 */
data class Transfer(
    val id: String,
    val type: TransferKind,
    val sources: List<String>,
    val destDir: String,
    val label: String,
    val status: TransferStatus = TransferStatus.QUEUED,
    val totalBytes: Long = 0,
    val movedBytes: Long = 0,
    val currentName: String = "",
    // Throughput in bytes per second.
    val bytesPerSec: Long = 0,
    // How the numbers above are measured.
    val progressUnit: ProgressUnit = ProgressUnit.BYTES,
    val fileProgress: List<FileProgress> = emptyList(),
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val zipName: String? = null,
    val password: String? = null,
    val encryptFileNames: Boolean = false,
    val outputPath: String? = null,
    val conflicts: Map<String, ConflictDecision> = emptyMap(),
) {
    // Estimated seconds to completion, rounded up. Null when there is no throughput reading
    // or when progress is not measured in [ProgressUnit.BYTES].
    val remainingTime: Long?
        get() {
            // Null unless throughput is positive and progress is measured in bytes, so other units
            // never yield a time estimate.
            val speed = bytesPerSec.takeIf { it > 0 && progressUnit == ProgressUnit.BYTES } ?: return null
            // Clamped so that moved bytes overshooting the total give 0 rather than a negative
            // time.
            val remaining = (totalBytes - movedBytes).coerceAtLeast(0)
            // Ceiling division: 1000 bytes left at 300 B/s gives (1000 + 299) / 300 = 4 seconds.
            return (remaining + speed - 1) / speed
        }

    // Fraction of [totalBytes] moved, clamped to 0..1; 0 while the total is unknown.
    val progress: Float get() = if (totalBytes > 0)
        (movedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat() else 0f

    /**
     * Only these three states count as finished.
     */
    val isFinished get() = status == TransferStatus.COMPLETED || status == TransferStatus.FAILED ||
        status == TransferStatus.CANCELLED
}

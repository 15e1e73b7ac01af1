package unnamed

/**
 * A picked file as the scanner identifies it; digest is null when the provider gives no stable
 * path, size or modification time, and such a file is always scanned again.
 */
data class ScanRecord(
    val displayName: String,
    val sizeBytes: Long?,
    val modifiedMillis: Long?,
    val ruleVersion: String,
    val digest: String?,
) {
    val isStable: Boolean get() = digest != null
}

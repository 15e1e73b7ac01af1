package unnamed

/**
 * Data class, so equality compares all five fields, including isBase.
 */
internal data class InstalledApkPart(
    val memberName: String,
    val sourcePath: String,
    val sizeBytes: Long,
    val lastModifiedMillis: Long,
    val isBase: Boolean,
)

package unnamed

/** The outcome of saving shared items: how many of them were saved, and into which folder. */
data class ImportResult(
    val savedCount: Int,
    val totalCount: Int,
    val folderName: String,
)

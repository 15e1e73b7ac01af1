package unnamed

/** How many bin items a permanent delete removed, and how many it couldn't. */
data class RecycleBinResult(
    val deleted: Int,
    val failed: Int,
)

/*
 * Record of one deleted item, with its original and stored paths.
 */
package unnamed

data class TrashedItem(
    val id: String,
    val originalPath: String,
    val name: String,
    val deletedAt: Long,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val storedPath: String
)

package unnamed

/**
 * A file or directory stored in the vault.
 *
 * @property id Identifier of this vault entry.
 * @property originalPath The original path of the item.
 * @property name The filename or directory name of the item.
 * @property addedAt When the item was added.
 * @property isDirectory True if this represents a directory rather than a file.
 * @property sizeBytes The size of the item in bytes.
 * @property encrypted Whether the item's contents are encrypted.
 */
data class VaultItem(
    val id: String,
    val originalPath: String,
    val name: String,
    val addedAt: Long,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val encrypted: Boolean,
)

/*
 * An immutable value pairing a byte total with an item count.
 */
package unnamed

data class FolderStats(val bytes: Long, val items: Int)

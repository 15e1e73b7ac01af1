/*
 * One entry in a file listing, holding its location, directory flag, size, modification time, MIME
 * type, category and hidden flag. childCount defaults to null and source to EntryKind.FILE.
 */
package unnamed

data class FileEntry(
    val id: String,
    val name: String,
    val path: String,
    val parentPath: String?,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val lastModified: Long,
    val mimeType: String?,
    val category: FileCategory,
    val isHidden: Boolean,
    val childCount: Int? = null,
    val source: EntryKind = EntryKind.FILE,
)

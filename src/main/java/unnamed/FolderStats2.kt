/*
 * Holds a folder's name together with its saved and total item counts.
 */
package unnamed

class FolderStats2(
    val savedCount: Int,
    val totalCount: Int,
    val folderName: String
)

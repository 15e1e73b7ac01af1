/*
 * Holds an integer saved value together with a folder string.
 */
package unnamed

class FolderSelection(
    val saved: Int,
    val folder: String
)

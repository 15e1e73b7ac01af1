package unnamed

// Navigates into a directory (joining the relative path) or opens a file.
internal class OpenFolderOrFileAction(
    private val item: FileItem,
    private val onFolder: (String) -> Unit,
    private val path: String,
    private val onFile: (FileItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (item.isDirectory) {
            // An empty path means the top level, so there is no leading slash. For example, ""
            // gives "docs" and "a" gives "a/docs".
            onFolder(if (path.isEmpty()) item.name else "$path/${item.name}")
        } else {
            onFile(item)
        }
    }
}

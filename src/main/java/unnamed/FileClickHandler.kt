/*
 * Row click callback: directories go to onFolder by path, other entries go to onFile.
 */
package unnamed

class FileClickHandler(
    private val file: FileEntry,
    private val onFolder: (String) -> Unit,
    private val onFile: (FileEntry) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (file.isDirectory) onFolder(file.path) else onFile(file)
    }
}

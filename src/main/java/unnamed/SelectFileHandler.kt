/*
 * Callback that stores its file into selected through setSelectedFile.
 */
package unnamed

class SelectFileHandler(
    private val file: FileEntry,
    private val selected: afc<FileEntry?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedFile(selected, file)
    }
}

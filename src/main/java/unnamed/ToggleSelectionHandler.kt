/*
 * Sets selected to this file via setSelectedFile; repeat calls keep it.
 */
package unnamed

class ToggleSelectionHandler(
    private val file: FileEntry,
    private val selected: afc<FileEntry?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedFile(selected, file)
    }
}

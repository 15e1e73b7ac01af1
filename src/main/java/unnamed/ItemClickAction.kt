/*
 * Click action for a file row. In selection mode it toggles the file's id in the view model's
 * selection; otherwise it passes the file to onItemClick.
 */
package unnamed

internal class ItemClickAction(
    private val selectionMode: Boolean,
    private val viewModel: AnalyzerViewModel,
    private val file: FileEntry,
    private val onItemClick: (FileEntry) -> Unit,
) : () -> Unit {
    override fun invoke() { if (selectionMode) viewModel.toggleSelection(file.id) else onItemClick(file) }
}

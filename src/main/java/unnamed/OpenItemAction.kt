/*
 * When invoked, toggles the file's id in the view model's selection.
 */
package unnamed

internal class OpenItemAction(
    private val viewModel: AnalyzerViewModel,
    private val file: FileEntry,
) : () -> Unit {
    override fun invoke() = viewModel.toggleSelection(file.id)
}

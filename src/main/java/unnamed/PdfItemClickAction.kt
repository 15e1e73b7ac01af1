/*
 * Click handler that passes its fixed MergeMode item to onSelect.
 */
package unnamed

class PdfItemClickAction(
    private val onSelect: (MergeMode) -> Unit,
    private val item: MergeMode,
) : Function0<Unit> {
    override fun invoke() {
        onSelect(item)
    }
}

/*
 * Turns a callback and its item into a no-argument handler.
 */
package unnamed

internal class ItemClickAction(
    private val onClick: (FileItem) -> Unit,
    private val item: FileItem,
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}

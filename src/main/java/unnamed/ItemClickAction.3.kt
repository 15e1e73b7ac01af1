package unnamed

/**
 * Zero-arg tap handler for one tool, remembered per [onClick] and [item].
 */
internal class ItemClickAction(
    private val onClick: (ToolState) -> Unit,
    private val item: ToolState,
) : () -> Unit {
    /**
     * Forwards the captured item, so each tile needs no per-index lambda.
     */
    override fun invoke() {
        onClick(item)
    }
}

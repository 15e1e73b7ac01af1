/*
 * Zero-argument callback that forwards each call to the view model's clearSelection.
 */
package unnamed

private class ClearSelectionRef(
    private val receiver: RecentsViewModel,
) : () -> Unit {
    override fun invoke() = receiver.clearSelection()
}

/*
 * Zero-argument callback that forwards each call to the view model's selectAll.
 */
package unnamed

private class SelectAllRefB(
    private val receiver: RecentsViewModel,
) : () -> Unit {
    override fun invoke() = receiver.selectAll()
}

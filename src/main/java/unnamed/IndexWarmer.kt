/*
 * Wraps LabsViewModel.warmIndexes as a no-argument callback over a stored receiver.
 */
package unnamed

class IndexWarmer(private val receiver: Any) : Function0<Unit> {
    fun warmIndexes() {
        (receiver as LabsViewModel).warmIndexes()
    }

    override fun invoke() {
        warmIndexes()
    }
}

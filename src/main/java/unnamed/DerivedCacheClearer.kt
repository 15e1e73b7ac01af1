/*
 * Wraps LabsViewModel.clearDerivedCaches as a no-argument callback over a stored receiver.
 */
package unnamed

class DerivedCacheClearer(private val receiver: Any) : Function0<Unit> {
    fun clearDerivedCaches() {
        (receiver as LabsViewModel).clearDerivedCaches()
    }

    override fun invoke() {
        clearDerivedCaches()
    }
}

/*
 * Wraps LabsViewModel.cancelSemanticModelDownload as a no-argument callback; the stored receiver
 * must be a LabsViewModel.
 */
package unnamed

class SemanticModelCanceller(private val receiver: Any) : Function0<Unit> {
    fun cancelSemanticModelDownload() {
        (receiver as LabsViewModel).cancelSemanticModelDownload()
    }

    override fun invoke() {
        cancelSemanticModelDownload()
    }
}

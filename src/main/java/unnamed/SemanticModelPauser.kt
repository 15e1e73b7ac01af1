/*
 * Wraps LabsViewModel.pauseSemanticModelDownload as a no-argument callback; the stored receiver
 * must be a LabsViewModel.
 */
package unnamed

class SemanticModelPauser(private val receiver: Any) : Function0<Unit> {
    fun pauseSemanticModelDownload() {
        (receiver as LabsViewModel).pauseSemanticModelDownload()
    }

    override fun invoke() {
        pauseSemanticModelDownload()
    }
}

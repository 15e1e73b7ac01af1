/*
 * Wraps LabsViewModel.pauseSemanticIndex as a no-argument callback over a stored receiver.
 */
package unnamed

class SemanticIndexPauser(private val receiver: Any) : Function0<Unit> {
    fun pauseSemanticIndex() {
        (receiver as LabsViewModel).pauseSemanticIndex()
    }

    override fun invoke() {
        pauseSemanticIndex()
    }
}

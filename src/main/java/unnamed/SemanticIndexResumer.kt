/*
 * Wraps LabsViewModel.resumeSemanticIndex as a no-argument callback over a stored receiver.
 */
package unnamed

class SemanticIndexResumer(private val receiver: Any) : Function0<Unit> {
    fun resumeSemanticIndex() {
        (receiver as LabsViewModel).resumeSemanticIndex()
    }

    override fun invoke() {
        resumeSemanticIndex()
    }
}

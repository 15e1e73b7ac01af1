/*
 * Wraps LabsViewModel.rebuildSemanticIndex as a no-argument callback; the receiver must be a
 * LabsViewModel.
 */
package unnamed

class SemanticIndexRebuilder(private val receiver: Any) : Function0<Unit> {
    fun rebuildSemanticIndex() {
        (receiver as LabsViewModel).rebuildSemanticIndex()
    }

    override fun invoke() {
        rebuildSemanticIndex()
    }
}

/*
 * Wraps LabsViewModel.verifySemanticModel as a no-argument callback; the stored receiver must be a
 * LabsViewModel.
 */
package unnamed

class SemanticModelVerifier(private val receiver: Any) : Function0<Unit> {
    fun verifySemanticModel() {
        (receiver as LabsViewModel).verifySemanticModel()
    }

    override fun invoke() {
        verifySemanticModel()
    }
}

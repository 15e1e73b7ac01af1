package unnamed

/**
 * No-argument callback for verifySemanticModel; receiver must be a LabsViewModel.
 */
class SemanticModelVerifier(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "verifySemanticModel", "verifySemanticModel()V", 0),
    Function0<Unit> {
    fun verifySemanticModel2() {
        (receiver as LabsViewModel).verifySemanticModel()
    }

    override fun invoke() {
        verifySemanticModel2()
    }
}

package unnamed

/**
 * No-argument callback for resumeSemanticIndex; receiver must be a LabsViewModel.
 */
class SemanticIndexResumer(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "resumeSemanticIndex", "resumeSemanticIndex()V", 0),
    Function0<Unit> {
    fun resumeSemanticIndex2() {
        (receiver as LabsViewModel).resumeSemanticIndex()
    }

    override fun invoke() {
        resumeSemanticIndex2()
    }
}

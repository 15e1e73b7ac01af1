package unnamed

/**
 * No-argument callback for pauseSemanticIndex; receiver must be a LabsViewModel.
 */
class SemanticIndexPauser(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "pauseSemanticIndex", "pauseSemanticIndex()V", 0),
    Function0<Unit> {
    fun pauseSemanticIndex2() {
        (receiver as LabsViewModel).pauseSemanticIndex()
    }

    override fun invoke() {
        pauseSemanticIndex2()
    }
}

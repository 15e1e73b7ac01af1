package unnamed

/**
 * No-argument callback for rebuildSemanticIndex; receiver must be a LabsViewModel.
 */
class SemanticIndexRebuilder(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "rebuildSemanticIndex", "rebuildSemanticIndex()V", 0),
    Function0<Unit> {
    fun rebuildSemanticIndex2() {
        (receiver as LabsViewModel).rebuildSemanticIndex()
    }

    override fun invoke() {
        rebuildSemanticIndex2()
    }
}

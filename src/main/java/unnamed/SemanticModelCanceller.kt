package unnamed

/**
 * No-argument callback bound to cancelSemanticModelDownload on a LabsViewModel receiver.
 */
class SemanticModelCanceller(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "cancelSemanticModelDownload", "cancelSemanticModelDownload()V", 0),
    Function0<Unit> {
    fun cancelSemanticModelDownload2() {
        (receiver as LabsViewModel).cancelSemanticModelDownload()
    }

    override fun invoke() {
        cancelSemanticModelDownload2()
    }
}

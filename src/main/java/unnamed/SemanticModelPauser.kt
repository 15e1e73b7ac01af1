package unnamed

/**
 * No-argument callback bound to pauseSemanticModelDownload on a LabsViewModel receiver.
 */
class SemanticModelPauser(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "pauseSemanticModelDownload", "pauseSemanticModelDownload()V", 0),
    Function0<Unit> {
    fun pauseSemanticModelDownload2() {
        (receiver as LabsViewModel).pauseSemanticModelDownload()
    }

    override fun invoke() {
        pauseSemanticModelDownload2()
    }
}

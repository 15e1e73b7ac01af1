package unnamed

/**
 * No-argument callback bound to installOrResumeSemanticModel on a LabsViewModel receiver.
 */
class SemanticModelInstaller(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "installOrResumeSemanticModel", "installOrResumeSemanticModel()V", 0),
    Function0<Unit> {
    fun installOrResumeSemanticModel2() {
        (receiver as LabsViewModel).installOrResumeSemanticModel()
    }

    override fun invoke() {
        installOrResumeSemanticModel2()
    }
}

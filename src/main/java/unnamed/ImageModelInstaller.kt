package unnamed

/**
 * No-argument callback bound to installOrResumeImageModel on a LabsViewModel receiver.
 */
class ImageModelInstaller(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "installOrResumeImageModel", "installOrResumeImageModel()V", 0),
    Function0<Unit> {
    fun installOrResumeImageModel2() {
        (receiver as LabsViewModel).installOrResumeImageModel()
    }

    override fun invoke() {
        installOrResumeImageModel2()
    }
}

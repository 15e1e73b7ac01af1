package unnamed

/**
 * No-argument callback for verifyImageModel; receiver must be a LabsViewModel.
 */
class ImageModelVerifier(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "verifyImageModel", "verifyImageModel()V", 0),
    Function0<Unit> {
    fun verifyImageModel2() {
        (receiver as LabsViewModel).verifyImageModel()
    }

    override fun invoke() {
        verifyImageModel2()
    }
}

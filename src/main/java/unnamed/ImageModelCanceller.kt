package unnamed

/**
 * No-argument callback bound to cancelImageModelDownload on a LabsViewModel receiver.
 */
class ImageModelCanceller(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "cancelImageModelDownload", "cancelImageModelDownload()V", 0),
    Function0<Unit> {
    fun cancelImageModelDownload2() {
        (receiver as LabsViewModel).cancelImageModelDownload()
    }

    override fun invoke() {
        cancelImageModelDownload2()
    }
}

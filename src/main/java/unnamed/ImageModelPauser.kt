package unnamed

/**
 * No-argument callback bound to pauseImageModelDownload on a LabsViewModel receiver.
 */
class ImageModelPauser(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "pauseImageModelDownload", "pauseImageModelDownload()V", 0),
    Function0<Unit> {
    fun pauseImageModelDownload2() {
        (receiver as LabsViewModel).pauseImageModelDownload()
    }

    override fun invoke() {
        pauseImageModelDownload2()
    }
}

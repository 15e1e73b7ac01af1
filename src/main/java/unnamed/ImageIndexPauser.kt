package unnamed

/**
 * No-argument callback for pauseImageIndex; receiver must be a LabsViewModel.
 */
class ImageIndexPauser(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "pauseImageIndex", "pauseImageIndex()V", 0),
    Function0<Unit> {
    fun pauseImageIndex2() {
        (receiver as LabsViewModel).pauseImageIndex()
    }

    override fun invoke() {
        pauseImageIndex2()
    }
}

package unnamed

/**
 * No-argument callback for resumeImageIndex; receiver must be a LabsViewModel.
 */
class ImageIndexResumer(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "resumeImageIndex", "resumeImageIndex()V", 0),
    Function0<Unit> {
    fun resumeImageIndex2() {
        (receiver as LabsViewModel).resumeImageIndex()
    }

    override fun invoke() {
        resumeImageIndex2()
    }
}

package unnamed

/**
 * No-argument callback bound to cancelImageModelDownload on a LabsViewModel receiver.
 */
class ImageModelCanceller(private val receiver: Any) : Function0<Unit> {
    fun cancelImageModelDownload2() {
        (receiver as LabsViewModel).cancelImageModelDownload()
    }

    override fun invoke() {
        cancelImageModelDownload2()
    }
}

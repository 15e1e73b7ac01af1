/*
 * Wraps LabsViewModel.pauseImageModelDownload as a no-argument callback; the stored receiver must
 * be a LabsViewModel.
 */
package unnamed

class ImageModelPauser(private val receiver: Any) : Function0<Unit> {
    fun pauseImageModelDownload() {
        (receiver as LabsViewModel).pauseImageModelDownload()
    }

    override fun invoke() {
        pauseImageModelDownload()
    }
}

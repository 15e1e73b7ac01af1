/*
 * Wraps LabsViewModel.cancelImageModelDownload as a no-argument callback; the stored receiver must
 * be a LabsViewModel.
 */
package unnamed

class ImageModelCanceller(private val receiver: Any) : Function0<Unit> {
    fun cancelImageModelDownload() {
        (receiver as LabsViewModel).cancelImageModelDownload()
    }

    override fun invoke() {
        cancelImageModelDownload()
    }
}

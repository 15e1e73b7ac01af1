/*
 * Wraps LabsViewModel.pauseImageIndex as a no-argument callback over a stored receiver.
 */
package unnamed

class ImageIndexPauser(private val receiver: Any) : Function0<Unit> {
    fun pauseImageIndex() {
        (receiver as LabsViewModel).pauseImageIndex()
    }

    override fun invoke() {
        pauseImageIndex()
    }
}

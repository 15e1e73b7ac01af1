/*
 * Wraps LabsViewModel.resumeImageIndex as a no-argument callback over a stored receiver.
 */
package unnamed

class ImageIndexResumer(private val receiver: Any) : Function0<Unit> {
    fun resumeImageIndex() {
        (receiver as LabsViewModel).resumeImageIndex()
    }

    override fun invoke() {
        resumeImageIndex()
    }
}

/*
 * Wraps LabsViewModel.rebuildImageIndex as a no-argument callback over a stored receiver.
 */
package unnamed

class ImageIndexRebuilder(private val receiver: Any) : Function0<Unit> {
    fun rebuildImageIndex() {
        (receiver as LabsViewModel).rebuildImageIndex()
    }

    override fun invoke() {
        rebuildImageIndex()
    }
}

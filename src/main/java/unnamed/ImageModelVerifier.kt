/*
 * Wraps LabsViewModel.verifyImageModel as a no-argument callback; the receiver must be a
 * LabsViewModel.
 */
package unnamed

class ImageModelVerifier(private val receiver: Any) : Function0<Unit> {
    fun verifyImageModel() {
        (receiver as LabsViewModel).verifyImageModel()
    }

    override fun invoke() {
        verifyImageModel()
    }
}

/*
 * Wraps LabsViewModel.installOrResumeImageModel as a no-argument callback; the stored receiver
 * must be a LabsViewModel.
 */
package unnamed

class ImageModelInstaller(private val receiver: Any) : Function0<Unit> {
    fun installOrResumeImageModel() {
        (receiver as LabsViewModel).installOrResumeImageModel()
    }

    override fun invoke() {
        installOrResumeImageModel()
    }
}

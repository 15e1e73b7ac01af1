/*
 * Wraps LabsViewModel.installOrResumeSemanticModel as a no-argument callback; the stored receiver
 * must be a LabsViewModel.
 */
package unnamed

class SemanticModelInstaller(private val receiver: Any) : Function0<Unit> {
    fun installOrResumeSemanticModel() {
        (receiver as LabsViewModel).installOrResumeSemanticModel()
    }

    override fun invoke() {
        installOrResumeSemanticModel()
    }
}

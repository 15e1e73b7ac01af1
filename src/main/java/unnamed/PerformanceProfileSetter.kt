/*
 * Adapts a one-argument callback to LabsViewModel.setPerformanceProfile, casting the receiver to
 * LabsViewModel and the argument to LabsPerformanceProfile; a value of any other type fails the
 * cast.
 */
package unnamed

class PerformanceProfileSetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setPerformanceProfile(profile: LabsPerformanceProfile) {
        (receiver as LabsViewModel).setPerformanceProfile(profile)
    }

    override fun invoke(value: Any?) {
        setPerformanceProfile(value as LabsPerformanceProfile)
    }
}

/*
 * Adapts a one-argument callback to LabsViewModel.setPerformanceOverlay, casting the receiver to
 * LabsViewModel and the argument to Boolean.
 */
package unnamed

class PerformanceOverlaySetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setPerformanceOverlay(enabled: Boolean) {
        (receiver as LabsViewModel).setPerformanceOverlay(enabled)
    }

    override fun invoke(value: Any?) {
        setPerformanceOverlay(value as Boolean)
    }
}

/*
 * Adapts a one-argument callback to LabsViewModel.setPreferHighRefreshRate, casting the receiver
 * to LabsViewModel and the argument to Boolean.
 */
package unnamed

class HighRefreshRateSetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setPreferHighRefreshRate(enabled: Boolean) {
        (receiver as LabsViewModel).setPreferHighRefreshRate(enabled)
    }

    override fun invoke(value: Any?) {
        setPreferHighRefreshRate(value as Boolean)
    }
}

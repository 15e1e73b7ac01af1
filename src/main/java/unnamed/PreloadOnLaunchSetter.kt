/*
 * Adapts a one-argument callback to LabsViewModel.setPreloadOnLaunch, casting the receiver to
 * LabsViewModel and the argument to Boolean.
 */
package unnamed

class PreloadOnLaunchSetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setPreloadOnLaunch(enabled: Boolean) {
        (receiver as LabsViewModel).setPreloadOnLaunch(enabled)
    }

    override fun invoke(value: Any?) {
        setPreloadOnLaunch(value as Boolean)
    }
}

package unnamed

/**
 * One-argument callback for setPreloadOnLaunch; invoke fails on any non-Boolean argument.
 */
class PreloadOnLaunchSetter(
    receiver: Any
) : FunctionReferenceAdapter(1, receiver, LabsViewModel::class.java, "setPreloadOnLaunch", "setPreloadOnLaunch(Z)V", 0),
    Function1<Any?, Unit> {
    fun setPreloadOnLaunch2(enabled: Boolean) {
        (receiver as LabsViewModel).setPreloadOnLaunch(enabled)
    }

    override fun invoke(value: Any?) {
        setPreloadOnLaunch2(((value as Boolean)))
    }
}

package unnamed

/**
 * One-argument callback for setPreferHighRefreshRate; invoke fails on any non-Boolean argument.
 */
class HighRefreshRateSetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setPreferHighRefreshRate2(enabled: Boolean) {
        (receiver as LabsViewModel).setPreferHighRefreshRate(enabled)
    }

    override fun invoke(value: Any?) {
        setPreferHighRefreshRate2(((value as Boolean)))
    }
}

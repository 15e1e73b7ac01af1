package unnamed

/**
 * One-argument callback for setPerformanceOverlay; invoke fails on any non-Boolean argument.
 */
class PerformanceOverlaySetter(
    receiver: Any
) : FunctionReferenceAdapter(1, receiver, LabsViewModel::class.java, "setPerformanceOverlay", "setPerformanceOverlay(Z)V", 0),
    Function1<Any?, Unit> {
    fun setPerformanceOverlay2(enabled: Boolean) {
        (receiver as LabsViewModel).setPerformanceOverlay(enabled)
    }

    override fun invoke(value: Any?) {
        setPerformanceOverlay2(((value as Boolean)))
    }
}

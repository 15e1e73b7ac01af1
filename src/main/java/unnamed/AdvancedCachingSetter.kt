package unnamed

/**
 * One-argument callback for setAdvancedCaching; invoke fails on any non-Boolean argument.
 */
class AdvancedCachingSetter(
    receiver: Any
) : FunctionReferenceAdapter(1, receiver, LabsViewModel::class.java, "setAdvancedCaching", "setAdvancedCaching(Z)V", 0),
    Function1<Any?, Unit> {
    fun setAdvancedCaching2(enabled: Boolean) {
        (receiver as LabsViewModel).setAdvancedCaching(enabled)
    }

    override fun invoke(value: Any?) {
        setAdvancedCaching2(((value as Boolean)))
    }
}

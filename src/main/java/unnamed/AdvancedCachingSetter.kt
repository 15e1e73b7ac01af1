/*
 * Adapts a one-argument callback to LabsViewModel.setAdvancedCaching, casting the stored receiver
 * and the argument to Boolean.
 */
package unnamed

class AdvancedCachingSetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setAdvancedCaching(enabled: Boolean) {
        (receiver as LabsViewModel).setAdvancedCaching(enabled)
    }

    override fun invoke(value: Any?) {
        setAdvancedCaching(value as Boolean)
    }
}

/*
 * Adapts a one-argument callback to LabsViewModel.setLocalAiSearchByDefault, casting the receiver
 * to LabsViewModel and the argument to Boolean.
 */
package unnamed

class LocalAiSearchDefaultSetter(
    private val receiver: Any
) : Function1<Any?, Unit> {
    fun setLocalAiSearchByDefault(enabled: Boolean) {
        (receiver as LabsViewModel).setLocalAiSearchByDefault(enabled)
    }

    override fun invoke(value: Any?) {
        setLocalAiSearchByDefault(value as Boolean)
    }
}

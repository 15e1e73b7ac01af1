/*
 * Callable action that clears the given flag by setting it false.
 */
package unnamed

internal class HideFlagAction(private val flag: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    private fun hideFlag() {
        setFlagValue(flag, false)
    }

    override fun invoke() {
        hideFlag()
    }
}

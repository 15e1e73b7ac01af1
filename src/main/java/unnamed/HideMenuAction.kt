/*
 * No-argument callback that sets the given overlay state false through setOverlayValue.
 */
package unnamed

internal class HideMenuAction(private val overlay: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    private fun hideMenu() {
        setOverlayValue(overlay, false)
    }

    override fun invoke() {
        hideMenu()
    }
}

/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setFloatingNavBar.
 */
package unnamed

class FloatingNavBarSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setFloatingNavBar(enabled)
    }
}

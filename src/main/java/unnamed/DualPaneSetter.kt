/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setDualPane.
 */
package unnamed

class DualPaneSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setDualPane(enabled)
    }
}

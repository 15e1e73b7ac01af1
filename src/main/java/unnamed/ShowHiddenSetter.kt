/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setShowHidden.
 */
package unnamed

class ShowHiddenSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setShowHidden(enabled)
    }
}

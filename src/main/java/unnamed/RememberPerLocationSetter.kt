/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setRememberPerLocation.
 */
package unnamed

class RememberPerLocationSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setRememberPerLocation(enabled)
    }
}

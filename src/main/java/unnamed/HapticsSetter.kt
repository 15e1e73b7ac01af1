/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setHaptics.
 */
package unnamed

class HapticsSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setHaptics(enabled)
    }
}

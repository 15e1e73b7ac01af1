/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setDynamicColor.
 */
package unnamed

class DynamicColorSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setDynamicColor(enabled)
    }
}

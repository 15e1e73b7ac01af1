/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setMonochrome.
 */
package unnamed

class MonochromeSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setMonochrome(enabled)
    }
}

/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setHidePdfBars.
 */
package unnamed

class HidePdfBarsSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setHidePdfBars(enabled)
    }
}

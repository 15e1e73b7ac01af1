/*
 * Int callback that casts its receiver to SettingsViewModel and calls setIconScale.
 */
package unnamed

class IconScaleSetter(private val receiver: Any) : (Int) -> Unit {
    override fun invoke(scale: Int) {
        (receiver as SettingsViewModel).setIconScale(scale)
    }
}

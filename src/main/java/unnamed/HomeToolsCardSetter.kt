/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setHomeToolsCard.
 */
package unnamed

class HomeToolsCardSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setHomeToolsCard(enabled)
    }
}

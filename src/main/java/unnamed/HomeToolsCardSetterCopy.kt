/*
 * Forwards the flag to setHomeToolsCard, exactly as HomeToolsCardSetter does.
 */
package unnamed

class HomeToolsCardSetterCopy(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setHomeToolsCard(enabled)
    }
}

/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setTabsOnHome.
 */
package unnamed

class TabsOnHomeSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setTabsOnHome(enabled)
    }
}

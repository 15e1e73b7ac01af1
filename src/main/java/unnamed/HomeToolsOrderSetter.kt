package unnamed

/**
 * The signature string must match setHomeToolsOrder's HomeToolsOrder parameter.
 */
class HomeToolsOrderSetter(private val receiver: Any) : (HomeToolsOrder) -> Unit {
    override fun invoke(p1: HomeToolsOrder) {
        (receiver as SettingsViewModel).setHomeToolsOrder(p1)
    }
}

/*
 * HomeToolsOrder callback that casts its receiver to SettingsViewModel and calls
 * setHomeToolsOrder.
 */
package unnamed

class HomeToolsOrderSetter(private val receiver: Any) : (HomeToolsOrder) -> Unit {
    override fun invoke(order: HomeToolsOrder) {
        (receiver as SettingsViewModel).setHomeToolsOrder(order)
    }
}

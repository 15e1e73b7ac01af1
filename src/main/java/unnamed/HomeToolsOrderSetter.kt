package unnamed

/**
 * The signature string must match setHomeToolsOrder's HomeToolsOrder parameter.
 */
class HomeToolsOrderSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setHomeToolsOrder", "setHomeToolsOrder(Lcom/elmedor/fylofilemanager/data/settings/HomeToolsOrder;)V", 0), (HomeToolsOrder) -> Unit {
    override fun invoke(p1: HomeToolsOrder) {
        (receiver as SettingsViewModel).setHomeToolsOrder(p1)
    }
}

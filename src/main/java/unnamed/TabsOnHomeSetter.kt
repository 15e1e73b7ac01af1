package unnamed

/**
 * The name, signature and arity must stay in step with setTabsOnHome.
 */
class TabsOnHomeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setTabsOnHome", "setTabsOnHome(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setTabsOnHome(p1)
    }
}

package unnamed

/**
 * The name, signature and arity must stay in step with setHomeToolsCard.
 */
class HomeToolsCardSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setHomeToolsCard", "setHomeToolsCard(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setHomeToolsCard(p1)
    }
}

package unnamed

/**
 * The name, signature and arity must stay in step with setDualPane.
 */
class DualPaneSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setDualPane", "setDualPane(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setDualPane(p1)
    }
}

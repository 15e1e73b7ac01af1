package unnamed

/**
 * The name, signature and arity must stay in step with setFloatingNavBar.
 */
class FloatingNavBarSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setFloatingNavBar", "setFloatingNavBar(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setFloatingNavBar(p1)
    }
}

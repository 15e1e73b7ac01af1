package unnamed

/**
 * The name, signature and arity must stay in step with setFloatingNavBar.
 */
class FloatingNavBarSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setFloatingNavBar(p1)
    }
}

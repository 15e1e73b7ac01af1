package unnamed

/**
 * The name, signature and arity must stay in step with setShowHidden.
 */
class ShowHiddenSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setShowHidden(p1)
    }
}

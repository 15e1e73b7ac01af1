package unnamed

/**
 * The name, signature and arity must stay in step with setShowHidden.
 */
class ShowHiddenSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setShowHidden", "setShowHidden(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setShowHidden(p1)
    }
}

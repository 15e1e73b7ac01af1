package unnamed

/**
 * The name, signature and arity must stay in step with setMonochrome.
 */
class MonochromeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setMonochrome", "setMonochrome(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setMonochrome(p1)
    }
}

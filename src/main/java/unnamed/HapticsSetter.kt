package unnamed

/**
 * The name, signature and arity must stay in step with setHaptics.
 */
class HapticsSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setHaptics", "setHaptics(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setHaptics(p1)
    }
}

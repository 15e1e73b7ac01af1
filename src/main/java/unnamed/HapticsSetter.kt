package unnamed

/**
 * The name, signature and arity must stay in step with setHaptics.
 */
class HapticsSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setHaptics(p1)
    }
}

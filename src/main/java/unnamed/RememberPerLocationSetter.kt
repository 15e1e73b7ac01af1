package unnamed

/**
 * The name, signature and arity must match setRememberPerLocation.
 */
class RememberPerLocationSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setRememberPerLocation", "setRememberPerLocation(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setRememberPerLocation(p1)
    }
}

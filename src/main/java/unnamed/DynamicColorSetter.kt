package unnamed

/**
 * The name, signature and arity must match setDynamicColor.
 */
class DynamicColorSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setDynamicColor", "setDynamicColor(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setDynamicColor(p1)
    }
}

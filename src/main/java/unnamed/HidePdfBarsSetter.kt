package unnamed

/**
 * The name, signature and arity must stay in step with setHidePdfBars.
 */
class HidePdfBarsSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setHidePdfBars", "setHidePdfBars(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setHidePdfBars(p1)
    }
}

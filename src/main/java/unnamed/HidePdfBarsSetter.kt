package unnamed

/**
 * The name, signature and arity must stay in step with setHidePdfBars.
 */
class HidePdfBarsSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setHidePdfBars(p1)
    }
}

package unnamed

/**
 * The signature string must match setDefaultView's ViewMode parameter type.
 */
class DefaultViewSetter(private val receiver: Any) : (DefaultView) -> Unit {
    override fun invoke(p1: DefaultView) {
        (receiver as SettingsViewModel).setDefaultView(p1)
    }
}

package unnamed

/**
 * The signature string must match setDefaultView's DefaultView parameter type.
 */
class DefaultViewSetter(private val receiver: Any) : (DefaultView) -> Unit {
    override fun invoke(view: DefaultView) {
        (receiver as SettingsViewModel).setDefaultView(view)
    }
}

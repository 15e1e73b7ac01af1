/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setTextWrap.
 */
package unnamed

class TextWrapSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setTextWrap(enabled)
    }
}

package unnamed

/**
 * The name, signature and arity must stay in step with setTextWrap.
 */
class TextWrapSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setTextWrap", "setTextWrap(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setTextWrap(p1)
    }
}

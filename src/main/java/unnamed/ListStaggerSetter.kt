package unnamed

/**
 * The name, signature and arity must stay in step with setListStagger.
 */
class ListStaggerSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setListStagger", "setListStagger(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setListStagger(p1)
    }
}

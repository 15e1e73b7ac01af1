package unnamed

/**
 * The name, signature and arity must stay in step with setCompactRows.
 */
class CompactRowsSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setCompactRows", "setCompactRows(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setCompactRows(p1)
    }
}

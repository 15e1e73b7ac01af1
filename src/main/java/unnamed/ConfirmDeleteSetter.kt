package unnamed

/**
 * The name, signature and arity must stay in step with setConfirmDelete.
 */
class ConfirmDeleteSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setConfirmDelete", "setConfirmDelete(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setConfirmDelete(p1)
    }
}

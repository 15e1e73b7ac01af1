package unnamed

/**
 * The name, signature and arity must stay in step with setFoldersFirst.
 */
class FoldersFirstSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setFoldersFirst", "setFoldersFirst(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setFoldersFirst(p1)
    }
}

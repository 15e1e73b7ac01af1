package unnamed

/**
 * The name, signature and arity must match setSimpleStorageRing.
 */
class SimpleStorageRingSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setSimpleStorageRing", "setSimpleStorageRing(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setSimpleStorageRing(p1)
    }
}

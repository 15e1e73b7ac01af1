package unnamed

/**
 * The name, signature and arity must match setSimpleStorageRing.
 */
class SimpleStorageRingSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setSimpleStorageRing(p1)
    }
}

/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setSimpleStorageRing.
 */
package unnamed

class SimpleStorageRingSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setSimpleStorageRing(enabled)
    }
}

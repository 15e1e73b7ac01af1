/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setConfirmDelete.
 */
package unnamed

class ConfirmDeleteSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setConfirmDelete(enabled)
    }
}

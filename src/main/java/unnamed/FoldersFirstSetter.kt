/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setFoldersFirst.
 */
package unnamed

class FoldersFirstSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setFoldersFirst(enabled)
    }
}

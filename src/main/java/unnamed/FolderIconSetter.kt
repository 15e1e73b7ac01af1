/*
 * FolderIconStyle callback that casts its receiver to SettingsViewModel and calls setFolderIcon.
 */
package unnamed

class FolderIconSetter(private val receiver: Any) : (FolderIconStyle) -> Unit {
    override fun invoke(style: FolderIconStyle) {
        (receiver as SettingsViewModel).setFolderIcon(style)
    }
}

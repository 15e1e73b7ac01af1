/*
 * Each suspending call forwards the captured FolderIconStyle to the repository's
 * setFolderIconStyle.
 */
package unnamed

internal class SetFolderIcon(
    private val viewModel: SettingsViewModel,
    private val value: FolderIconStyle
) {
    suspend operator fun invoke() {
        viewModel.repository.setFolderIconStyle(value)
    }
}

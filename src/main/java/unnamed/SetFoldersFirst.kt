/*
 * Each suspending call forwards the captured flag to repository.setFoldersFirst unchanged.
 */
package unnamed

internal class SetFoldersFirst(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setFoldersFirst(value)
    }
}

/*
 * Each suspending call forwards the captured flag to repository.setFloatingNavBar unchanged.
 */
package unnamed

internal class SetFloatingNavBar(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setFloatingNavBar(value)
    }
}

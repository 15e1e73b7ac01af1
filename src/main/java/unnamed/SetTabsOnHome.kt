/*
 * Each suspending call forwards the captured flag to repository.setTabsOnHome unchanged.
 */
package unnamed

internal class SetTabsOnHome(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setTabsOnHome(value)
    }
}

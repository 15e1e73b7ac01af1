/*
 * Each suspending call hands the captured flag to the view model's repository.
 */
package unnamed

internal class SetDynamicColor(
    private val viewModel: SettingsViewModel,
    private val value: Boolean,
) {
    suspend operator fun invoke() {
        viewModel.repository.setDynamicColor(value)
    }
}

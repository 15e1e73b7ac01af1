/*
 * Each suspending call forwards the captured flag to repository.setHaptics unchanged.
 */
package unnamed

internal class SetHaptics(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setHaptics(value)
    }
}

/*
 * Each suspending call forwards the captured Int to repository.setSpringEnergy unchanged.
 */
package unnamed

internal class SetSpringEnergy(
    private val viewModel: SettingsViewModel,
    private val value: Int,
) {
    suspend operator fun invoke() {
        viewModel.repository.setSpringEnergy(value)
    }
}

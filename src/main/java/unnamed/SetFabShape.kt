/*
 * Each suspending call forwards the captured ShapeStyle to repository.setFabShape unchanged.
 */
package unnamed

internal class SetFabShape(
    private val viewModel: SettingsViewModel,
    private val value: ShapeStyle,
) {
    suspend operator fun invoke() {
        viewModel.repository.setFabShape(value)
    }
}

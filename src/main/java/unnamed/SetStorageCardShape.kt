/*
 * Each suspending call forwards the captured ShapeStyle to the repository's setStorageCardShape.
 */
package unnamed

internal class SetStorageCardShape(
    private val viewModel: SettingsViewModel,
    private val value: ShapeStyle,
) {
    suspend operator fun invoke() {
        viewModel.repository.setStorageCardShape(value)
    }
}

/*
 * Each suspending call forwards the captured ThemeMode to repository.setThemeMode unchanged.
 */
package unnamed

internal class SetTheme(
    private val viewModel: SettingsViewModel,
    private val value: ThemeMode
) {
    suspend operator fun invoke() {
        viewModel.repository.setThemeMode(value)
    }
}

/*
 * Each suspending call passes the captured section and enabled flag, by name, to
 * repository.toggleHomeSection.
 */
package unnamed

internal class ToggleHomeSection(
    private val viewModel: SettingsViewModel,
    private val section: HomeSection,
    private val enabled: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.toggleHomeSection(section = section, enabled = enabled)
    }
}

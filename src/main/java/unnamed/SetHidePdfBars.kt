/*
 * The Boolean is fixed at construction, so every invocation writes the same value.
 */
package unnamed

/**
 * Maps to setHidePdfBarsOnScroll.
 */
internal class SetHidePdfBars(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setHidePdfBarsOnScroll(value)
    }
}

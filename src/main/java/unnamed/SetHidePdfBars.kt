package unnamed

/**
 * Maps to setHidePdfBarsOnScroll, whose parameter is named hide.
 */
internal class SetHidePdfBars(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setHidePdfBarsOnScroll(hide = value)
    }
}

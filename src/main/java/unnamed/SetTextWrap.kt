package unnamed

/**
 * The repository parameter here is named wrap, not enabled like its siblings.
 */
internal class SetTextWrap(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setTextWrap(wrap = value)
    }
}

package unnamed

/**
 * Stores the text editor's wrap setting through the repository.
 */
internal class SetTextWrap(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setTextWrap(value)
    }
}

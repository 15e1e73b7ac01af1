/*
 * Each suspending call forwards the captured flag to repository.setVideoResume unchanged.
 */
package unnamed

internal class SetVideoResume(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setVideoResume(value)
    }
}

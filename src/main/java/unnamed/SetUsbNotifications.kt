/*
 * Each suspending call forwards the captured flag to the repository's setUsbNotifications method.
 */
package unnamed

internal class SetUsbNotifications(
    private val viewModel: SettingsViewModel,
    private val value: Boolean
) {
    suspend operator fun invoke() {
        viewModel.repository.setUsbNotifications(value)
    }
}

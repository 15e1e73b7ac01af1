/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setUsbNotifications.
 */
package unnamed

class UsbNotificationsSetter(private val receiver: Any): (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setUsbNotifications(enabled)
    }
}

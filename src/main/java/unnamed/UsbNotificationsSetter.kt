package unnamed

/**
 * The name, signature and arity must match setUsbNotifications.
 */
class UsbNotificationsSetter(private val receiver: Any): (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setUsbNotifications(p1)
    }
}

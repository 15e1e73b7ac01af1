package unnamed

/**
 * The name, signature and arity must match setUsbNotifications.
 */
class UsbNotificationsSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setUsbNotifications", "setUsbNotifications(Z)V", 0), (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        (receiver as SettingsViewModel).setUsbNotifications(p1)
    }
}

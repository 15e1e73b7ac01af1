package unnamed

/**
 * The signature string must match setShortcutIconShape's ExpressiveShapeChoice parameter type
 * exactly.
 */
class ShortcutIconShapeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setShortcutIconShape", "setShortcutIconShape(Lcom/elmedor/fylofilemanager/designsystem/shape/ExpressiveShapeChoice;)V", 0), (ExpressiveShapeChoice) -> Unit {
    override fun invoke(p1: ExpressiveShapeChoice) {
        (receiver as SettingsViewModel).setShortcutIconShape(p1)
    }
}

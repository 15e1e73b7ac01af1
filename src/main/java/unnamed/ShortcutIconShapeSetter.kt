package unnamed

/**
 * The signature string must match setShortcutIconShape's ExpressiveShapeChoice parameter type
 * exactly.
 */
class ShortcutIconShapeSetter(private val receiver: Any) : (ShapeStyle) -> Unit {
    override fun invoke(p1: ShapeStyle) {
        (receiver as SettingsViewModel).setShortcutIconShape(p1)
    }
}

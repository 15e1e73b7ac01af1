package unnamed

/**
 * The signature string must match setShortcutIconShape's ShapeStyle parameter type
 * exactly.
 */
class ShortcutIconShapeSetter(private val receiver: Any) : (ShapeStyle) -> Unit {
    override fun invoke(shape: ShapeStyle) {
        (receiver as SettingsViewModel).setShortcutIconShape(shape)
    }
}

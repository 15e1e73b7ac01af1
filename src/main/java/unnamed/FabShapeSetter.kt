package unnamed

/**
 * The signature string must match setFabShape's ShapeStyle parameter type.
 */
class FabShapeSetter(private val receiver: Any) : (ShapeStyle) -> Unit {
    override fun invoke(shape: ShapeStyle) {
        (receiver as SettingsViewModel).setFabShape(shape)
    }
}

package unnamed

/**
 * The signature string must match setFabShape's ExpressiveShapeChoice parameter type.
 */
class FabShapeSetter(private val receiver: Any) : (ShapeStyle) -> Unit {
    override fun invoke(p1: ShapeStyle) {
        (receiver as SettingsViewModel).setFabShape(p1)
    }
}

package unnamed

/**
 * The signature string must match setStorageCardShape's ExpressiveShapeChoice parameter type
 * exactly.
 */
class StorageCardShapeSetter(private val receiver: Any) : (ShapeStyle) -> Unit {
    override fun invoke(p1: ShapeStyle) {
        (receiver as SettingsViewModel).setStorageCardShape(p1)
    }
}

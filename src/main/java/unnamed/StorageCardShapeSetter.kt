/*
 * ShapeStyle callback that casts its receiver to SettingsViewModel and calls setStorageCardShape.
 */
package unnamed

class StorageCardShapeSetter(private val receiver: Any) : (ShapeStyle) -> Unit {
    override fun invoke(shape: ShapeStyle) {
        (receiver as SettingsViewModel).setStorageCardShape(shape)
    }
}

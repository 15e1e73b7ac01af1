/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls
 * setCategoryExpressiveShapes.
 */
package unnamed

class CategoryExpressiveShapesSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setCategoryExpressiveShapes(enabled)
    }
}

/*
 * Boolean callback that casts its receiver to SettingsViewModel and calls setShapeMorph.
 */
package unnamed

class ShapeMorphSetter(private val receiver: Any) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        (receiver as SettingsViewModel).setShapeMorph(enabled)
    }
}

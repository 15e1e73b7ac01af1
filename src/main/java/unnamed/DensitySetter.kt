/*
 * Density callback that casts its receiver to SettingsViewModel and calls setDensity.
 */
package unnamed

class DensitySetter(private val receiver: Any) : (Density) -> Unit {
    override fun invoke(density: Density) {
        (receiver as SettingsViewModel).setDensity(density)
    }
}

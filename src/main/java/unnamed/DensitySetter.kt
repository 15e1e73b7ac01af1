package unnamed

/**
 * The signature string must match setDensity's Density parameter type.
 */
class DensitySetter(private val receiver: Any) : (Density) -> Unit {
    override fun invoke(p1: Density) {
        (receiver as SettingsViewModel).setDensity(p1)
    }
}

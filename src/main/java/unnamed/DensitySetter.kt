package unnamed

/**
 * The signature string must match setDensity's Density parameter type.
 */
class DensitySetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setDensity", "setDensity(Lcom/elmedor/fylofilemanager/designsystem/theme/Density;)V", 0), (Density) -> Unit {
    override fun invoke(p1: Density) {
        (receiver as SettingsViewModel).setDensity(p1)
    }
}

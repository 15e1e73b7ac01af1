package unnamed

/**
 * The plugin settings' default Real-ESRGAN scale, as a (UpscaleScale) -> Unit callback.
 */
class RealEsrganScaleSetter(private val receiver: Any) : (UpscaleScale) -> Unit {
    override fun invoke(scale: UpscaleScale) {
        (receiver as PluginSettingsStore).setDefaultScale(scale)
    }
}

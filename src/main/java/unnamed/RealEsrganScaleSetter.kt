package unnamed

/**
 * The signature string must match setRealEsrganScale's EnhancementScale parameter type exactly.
 */
class RealEsrganScaleSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, PluginSettingsStore::class.java, "setRealEsrganScale", "setRealEsrganScale(Lcom/elmedor/fylofilemanager/data/image/EnhancementScale;)V", 0), (EnhancementScale) -> Unit {
    override fun invoke(p1: EnhancementScale) {
        (receiver as PluginSettingsStore).setRealEsrganScale(p1)
    }
}

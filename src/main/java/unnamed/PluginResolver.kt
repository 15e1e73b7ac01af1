package unnamed

/**
 * Picks the plugin that serves a capability: the first catalog entry, in catalog order, that has
 * the capability, is supported here and is switched on in the plugin settings.
 */
class PluginResolver(private val settings: PluginSettingsStore) {
    data class Resolution(val plugin: ModelId?)

    fun resolve(capability: Capability): Resolution {
        val enabled = settings.settingsState.value
        return Resolution(
            FeatureCatalog.catalog.firstOrNull {
                capability in it.capabilities && it.isSupported && enabled.isEnabled(it.id)
            }?.id,
        )
    }
}

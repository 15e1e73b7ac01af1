/*
 * Keeps plugin settings in private SharedPreferences and publishes them as a StateFlow of
 * ScaleMeasure. Every load and toggle passes the enabled map through resolveEnabledMap, so the
 * flow holds no unsupported feature and at most one enabled handler per slot. Setters update the
 * flow first and then persist with apply. A preference listener reloads everything on any change
 * until close is called.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

class PluginSettingsStore(context: Context) : AutoCloseable {
    private val prefs =
        context.applicationContext.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
    /**
     * Built from preferences during construction, so prefs must be declared above it, because
     * properties initialise in declaration order.
     */
    private val mutableSettings = MutableStateFlow(loadSettings())
    val settingsState: StateFlow<ScaleMeasure> = mutableSettings.asStateFlow()
    val settings get() = mutableSettings.value
    /**
     * Any key change, including this store's own writes, re-reads all settings; SharedPreferences
     * holds listeners weakly, so this field keeps the listener alive.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        mutableSettings.value = loadSettings()
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun close() = prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)

    @Synchronized
    fun setFeatureEnabled(id: ModelId, enabled: Boolean): ToggleResult {
        val feature = FeatureCatalog.entryFor(id)
        // Features without a slot, or whose handler type is not TOGGLE_HANDLER, are refused with
        // success false and nothing is written.
        val slot = feature.slot ?: return ToggleResult(
            false, "${feature.displayName} is a catalog feature, not a replacement-handler preference."
        )
        if (feature.handlerType != HandlerType.TOGGLE_HANDLER) {
            return ToggleResult(
                false, "${feature.displayName} is a catalog feature, not a replacement-handler preference."
            )
        }
        // Only enabling checks the runtime; turning a feature off is never refused here.
        if (enabled && !feature.runtimeStatus.isReady) return ToggleResult(
            false, feature.runtimeStatus.message
        )
        // Enabling B in a slot holding A and B sets both to false and then B to true, so
        // resolution keeps B rather than an earlier enabled A.
        val next = settings.enabledFeatures.toMutableMap()
        // Only one handler per slot may be enabled at a time
        if (enabled) FeatureCatalog.entriesForSlot(slot)
            .forEach { next[it.id] = false }
        next[id] = enabled
        val resolved = resolveEnabledMap(next)
        val editor = prefs.edit()
        // Only this slot's keys are written, and other slots' stored values stay as they were.
        FeatureCatalog.entriesForSlot(slot)
            .forEach { editor.putBoolean(enabledKey(it.id), resolved[it.id] == true) }
        // The flow updates before apply, so collectors see the change at once while apply writes
        // to disk in the background.
        mutableSettings.value = settings.copy(enabledFeatures = resolved)
        editor.apply()
        val message =
            if (enabled) "${feature.displayName} is preferred for ${slot.name.lowercase(Locale.ROOT).replace('_', ' ')} when its verified runtime is ready."
            else "${feature.displayName} is off; ${slot.defaultHandlerName} is active immediately."
        return ToggleResult(true, message)
    }

    @Synchronized
    fun setParallelDownloads(enabled: Boolean) {
        if (settings.parallelDownloads == enabled) return
        mutableSettings.value = settings.copy(parallelDownloads = enabled)
        prefs.edit().putBoolean(ParallelKey, enabled).apply()
    }

    @Synchronized
    fun setDefaultScale(scale: UpscaleScale) {
        if (settings.defaultScale == scale) return
        mutableSettings.value = settings.copy(defaultScale = scale)
        prefs.edit().putString(DefaultScaleKey, scale.name).apply()
    }

    fun loadSettings(): ScaleMeasure = ScaleMeasure(
        enabledFeatures = resolveEnabledMap(ModelId.entries
            .associateWith { prefs.getBoolean(enabledKey(it), false) }),
        defaultScale = runCatching {
            UpscaleScale.valueOf(
                prefs.getString(
                    DefaultScaleKey,
                    UpscaleScale.TWO.name
                ) ?: UpscaleScale.TWO.name
            )
        }.getOrDefault(UpscaleScale.TWO),
        parallelDownloads = prefs.getBoolean(ParallelKey, false),
    )

    /**
     * Disables unsupported features and keeps at most one enabled entry per slot:
     * the first enabled one in catalog order.
     */
    fun resolveEnabledMap(values: Map<ModelId, Boolean>): Map<ModelId, Boolean> {
        val resolved = ModelId.entries.associateWith { values[it] == true }.toMutableMap()
        FeatureCatalog.catalog.filterNot { it.isSupported }
            .forEach { resolved[it.id] = false }
        // Trace: if a slot lists A then B and both are true, A stays on and B is cleared; if A is
        // unsupported it was already cleared above, so B is kept.
        FeatureGroup.entries.forEach { slot ->
            val preferred =
                FeatureCatalog.entriesForSlot(slot).firstOrNull { resolved[it.id] == true }
                    ?.id
            FeatureCatalog.entriesForSlot(slot).forEach { resolved[it.id] = it.id == preferred }
        }
        return resolved
    }

    fun enabledKey(id: ModelId) = "plugin_${id.value}_enabled"

    companion object {
        private const val PrefsName = "fylo_plugin_settings"
        private const val DefaultScaleKey = "real_esrgan_default_scale"
        private const val ParallelKey = "parallel_model_downloads"
    }
}

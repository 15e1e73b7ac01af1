/*
 * Holds the AI Lab switches as one SettingsData value in a StateFlow, filled from private
 * preferences when the holder is built. Every setter first swaps in a copy with one field changed,
 * so collectors see it at once. It then queues the preference write with apply, which returns
 * before the value reaches disk. Each preference key is written in its setter and read in load,
 * and the two must match, or a saved value is read back as its default.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The AI Lab settings, kept in private SharedPreferences and published as a StateFlow. Setters
 * update the flow first and then persist with apply.
 */
class SettingsHolder(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("fylo_labs_settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(load())
    /**
     * settings and settingsFlow() hand out the same read-only flow; currentSettings() is a one-off
     * snapshot of its value.
     */
    val settings: StateFlow<SettingsData> = state.asStateFlow()

    fun currentSettings(): SettingsData = state.value
    fun settingsFlow(): StateFlow<SettingsData> = settings

    fun setIndexingEnabled(value: Boolean) = put("indexing_enabled", value) { it.copy(indexingEnabled = value) }
    /**
     * Stored under semantic_enabled although the field is semanticSearchEnabled; load reads the
     * same key, so a change to either place must be made in both.
     */
    fun setSemanticEnabled(value: Boolean) = put("semantic_enabled", value) { it.copy(semanticSearchEnabled = value) }
    fun setSemanticIndexing(value: Boolean) = put("semantic_indexing", value) { it.copy(semanticIndexing = value) }
    fun setSemanticBackground(value: Boolean) = put("semantic_background", value) { it.copy(semanticBackground = value) }
    fun setImageSearchEnabled(value: Boolean) = put("image_search_enabled", value) { it.copy(imageSearchEnabled = value) }
    fun setImageIndexing(value: Boolean) = put("image_indexing", value) { it.copy(imageIndexing = value) }
    fun setImageThumbnails(value: Boolean) = put("image_thumbnails", value) { it.copy(imageThumbnails = value) }

    fun setPerformanceOverlay(value: Boolean) = put("performance_overlay", value) { it.copy(performanceOverlay = value) }
    fun setPreferHighRefreshRate(value: Boolean) = put("prefer_high_refresh_rate", value) { it.copy(preferHighRefreshRate = value) }
    fun setAdvancedCaching(value: Boolean) = put("advanced_caching", value) { it.copy(advancedCaching = value) }
    fun setPreloadOnLaunch(value: Boolean) = put("preload_on_launch", value) { it.copy(preloadOnLaunch = value) }
    /**
     * The key local_ai_search_default drops the "By" of the field name; load uses the same
     * spelling.
     */
    fun setLocalAiSearchByDefault(value: Boolean) = put("local_ai_search_default", value) { it.copy(localAiSearchByDefault = value) }
    /**
     * Enum settings are stored by constant name rather than by ordinal, so reordering the
     * constants keeps saved choices.
     */
    fun setPerformanceProfile(value: LabsPerformanceProfile) {
        state.update { it.copy(performanceProfile = value) }
        prefs.edit().putString("performance_profile", value.name).apply()
    }

    /**
     * Like the other setters, this changes the flow before the write is queued, so a reader of
     * currentSettings() sees the new mode even while the preferences still hold the old one.
     */
    fun setSearchMode(value: SearchMode) {
        state.update { it.copy(searchMode = value) }
        prefs.edit().putString("search_mode", value.name).apply()
    }

    /**
     * update applies change atomically to the current value, and then the boolean goes to key; the
     * caller must make key and change name the same setting.
     */
    private fun put(key: String, value: Boolean, change: (SettingsData) -> SettingsData) {
        state.update(change)
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * Runs once, from the constructor, and every missing key falls back to the SettingsData
     * default. A stored enum name that matches no constant, for example after a constant is
     * renamed, falls back to NAME or BALANCED.
     */
    private fun load() = SettingsData(
        indexingEnabled = prefs.getBoolean("indexing_enabled", false),
        searchMode = SearchMode.entries.firstOrNull { it.name == prefs.getString("search_mode", null) } ?: SearchMode.NAME,
        semanticSearchEnabled = prefs.getBoolean("semantic_enabled", false),
        semanticIndexing = prefs.getBoolean("semantic_indexing", false),
        semanticBackground = prefs.getBoolean("semantic_background", false),
        imageSearchEnabled = prefs.getBoolean("image_search_enabled", false),
        imageIndexing = prefs.getBoolean("image_indexing", false),
        imageThumbnails = prefs.getBoolean("image_thumbnails", false),
        performanceOverlay = prefs.getBoolean("performance_overlay", false),
        preferHighRefreshRate = prefs.getBoolean("prefer_high_refresh_rate", false),
        advancedCaching = prefs.getBoolean("advanced_caching", false),
        preloadOnLaunch = prefs.getBoolean("preload_on_launch", false),
        localAiSearchByDefault = prefs.getBoolean("local_ai_search_default", false),
        performanceProfile = LabsPerformanceProfile.entries.firstOrNull { it.name == prefs.getString("performance_profile", null) }
            ?: LabsPerformanceProfile.BALANCED,
    )
}

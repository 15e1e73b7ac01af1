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
    val settings: StateFlow<SettingsData> = state.asStateFlow()

    fun currentSettings(): SettingsData = state.value
    fun settingsFlow(): StateFlow<SettingsData> = settings

    fun setIndexingEnabled(value: Boolean) = put("indexing_enabled", value) { it.copy(indexingEnabled = value) }
    fun setSemanticEnabled(value: Boolean) = put("semantic_enabled", value) { it.copy(semanticSearchEnabled = value) }
    fun setSemanticIndexing(value: Boolean) = put("semantic_indexing", value) { it.copy(semanticIndexing = value) }
    fun setSemanticBackground(value: Boolean) = put("semantic_background", value) { it.copy(semanticBackground = value) }
    fun setImageSearchEnabled(value: Boolean) = put("image_search_enabled", value) { it.copy(imageSearchEnabled = value) }
    fun setImageIndexing(value: Boolean) = put("image_indexing", value) { it.copy(imageIndexing = value) }
    fun setImageThumbnails(value: Boolean) = put("image_thumbnails", value) { it.copy(imageThumbnails = value) }

    fun setSearchMode(value: SearchMode) {
        state.update { it.copy(searchMode = value) }
        prefs.edit().putString("search_mode", value.name).apply()
    }

    private fun put(key: String, value: Boolean, change: (SettingsData) -> SettingsData) {
        state.update(change)
        prefs.edit().putBoolean(key, value).apply()
    }

    private fun load() = SettingsData(
        indexingEnabled = prefs.getBoolean("indexing_enabled", false),
        searchMode = SearchMode.entries.firstOrNull { it.name == prefs.getString("search_mode", null) } ?: SearchMode.NAME,
        semanticSearchEnabled = prefs.getBoolean("semantic_enabled", false),
        semanticIndexing = prefs.getBoolean("semantic_indexing", false),
        semanticBackground = prefs.getBoolean("semantic_background", false),
        imageSearchEnabled = prefs.getBoolean("image_search_enabled", false),
        imageIndexing = prefs.getBoolean("image_indexing", false),
        imageThumbnails = prefs.getBoolean("image_thumbnails", false),
    )
}

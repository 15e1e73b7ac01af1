/*
 * Loads and saves the reader settings in one SharedPreferences file, with one key per
 * `ReaderPrefs` field. Both directions run on the IO dispatcher.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The EPUB reader's settings, shared by every book. */
class ProgressRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("epub_reader_settings", Context.MODE_PRIVATE)

    suspend fun loadSettings(): ReaderPrefs = withContext(Dispatchers.IO) {
        val defaults = ReaderPrefs()
        // A missing key falls back to the matching `ReaderPrefs` default. A stored theme name that
        // matches no `ReaderTheme` also falls back, because the exception from `valueOf` is
        // caught.
        ReaderPrefs(
            theme = prefs.getString("theme", null)?.let { runCatching { ReaderTheme.valueOf(it) }.getOrNull() } ?: defaults.theme,
            fontSize = prefs.getInt("fontSize", defaults.fontSize),
            lineSpacing = prefs.getFloat("lineSpacing", defaults.lineSpacing),
            serif = prefs.getBoolean("serif", defaults.serif),
        )
    }

    suspend fun saveSettings(settings: ReaderPrefs) = withContext(Dispatchers.IO) {
        // `apply` updates the in-memory preferences at once but writes to disk asynchronously, so
        // this call returns before the file is written.
        prefs.edit()
            .putString("theme", settings.theme.name)
            .putInt("fontSize", settings.fontSize)
            .putFloat("lineSpacing", settings.lineSpacing)
            .putBoolean("serif", settings.serif)
            .apply()
    }
}

package unnamed

import android.content.Context

/** Stores the app language the user picked; BaseContextWrapper applies it to each activity. */
object LanguageManager {
    private const val PREFS = "fylo_language"
    private const val KEY_TAG = "tag"

    fun current(context: Context): LanguageOption {
        val tag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TAG, "").orEmpty()
        return LanguageOption.entries.firstOrNull { it.tag == tag } ?: LanguageOption.SYSTEM
    }

    fun apply(context: Context, language: LanguageOption) {
        // commit, not apply: the caller recreates the activity right away and must read the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TAG, language.tag).commit()
    }
}

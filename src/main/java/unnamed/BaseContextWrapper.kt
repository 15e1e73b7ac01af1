package unnamed

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Wraps an activity's base context in the app language that LanguageManager holds. */
object BaseContextWrapper {
    fun wrap(base: Context): Context {
        val language = LanguageManager.current(base)
        if (language == LanguageOption.SYSTEM) return base
        val locale = Locale.forLanguageTag(language.tag)
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale)
        return base.createConfigurationContext(configuration)
    }
}

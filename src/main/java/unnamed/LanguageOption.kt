package unnamed

/**
 * The languages the app can be shown in. SYSTEM follows the device; the others carry their
 * BCP 47 tag and are named in their own language, so each reads right whatever the current one.
 */
enum class LanguageOption(val tag: String, val displayName: String, val labelRes: Int? = null) {
    SYSTEM("", "System default", R.string.language_system_default),
    ENGLISH("en", "English"),
    SPANISH("es", "Español"),
    FRENCH("fr", "Français"),
    GERMAN("de", "Deutsch"),
    ITALIAN("it", "Italiano"),
    PORTUGUESE("pt", "Português"),
    RUSSIAN("ru", "Русский"),
    TURKISH("tr", "Türkçe"),
    HINDI("hi", "हिन्दी"),
    CHINESE("zh", "中文"),
    JAPANESE("ja", "日本語"),
    KOREAN("ko", "한국어"),
}

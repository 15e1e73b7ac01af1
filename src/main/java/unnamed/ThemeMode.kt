package unnamed

/** Light or dark theme; AMOLED is dark with pure black surfaces. Stored by name. */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
    AMOLED,
}

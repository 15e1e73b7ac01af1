package unnamed

/**
 * The signature string must match setTheme's ThemeMode parameter type.
 */
class ThemeSetter(private val receiver: Any) : (ThemeMode) -> Unit {
    override fun invoke(p1: ThemeMode) {
        (receiver as SettingsViewModel).setTheme(p1)
    }
}

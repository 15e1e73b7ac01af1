/*
 * ThemeMode callback that casts its receiver to SettingsViewModel and calls setTheme.
 */
package unnamed

class ThemeSetter(private val receiver: Any) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) {
        (receiver as SettingsViewModel).setTheme(mode)
    }
}

package unnamed

/**
 * The signature string must match setTheme's ThemeMode parameter type.
 */
class ThemeSetter(receiver: Any): FunctionReferenceAdapter(1, receiver, SettingsViewModel::class.java, "setTheme", "setTheme(Lcom/elmedor/fylofilemanager/designsystem/theme/ThemeMode;)V", 0), (ThemeMode) -> Unit {
    override fun invoke(p1: ThemeMode) {
        (receiver as SettingsViewModel).setTheme(p1)
    }
}

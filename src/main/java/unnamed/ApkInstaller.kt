package unnamed

/** Which installer opens an APK: the app's own, or the system package installer. Stored by name. */
enum class ApkInstaller {
    FYLO,
    SYSTEM,
}

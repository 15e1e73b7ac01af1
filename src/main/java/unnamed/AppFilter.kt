package unnamed

/** Which installed apps the APK extractor lists. */
enum class AppFilter(val label: String) {
    USER("User apps"),
    SYSTEM("System apps"),
    ALL("All apps"),
}

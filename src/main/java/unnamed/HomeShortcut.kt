package unnamed

/** The folder shortcuts the home screen can show. Stored by name. */
enum class HomeShortcut {
    DOWNLOADS,
    CAMERA,
    SCREENSHOTS,
    DOCUMENTS,
}

package unnamed

/** The tabs of an APK inspection report. */
enum class ApkInspectorTab(val label: String) {
    SUMMARY("Summary"),
    ACCESS("Access"),
    COMPONENTS("Components"),
    CONTENT("Content"),
}

package unnamed

/** The outcome line the APK extractor shows after an export. */
data class ExportStatus(val message: String, val isError: Boolean)

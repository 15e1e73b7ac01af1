package unnamed

/** The EPUB reader's page colours. */
enum class ReaderTheme { LIGHT, SEPIA, DARK }

package unnamed

/** The EPUB reader's settings: theme, text size in percent, line spacing and typeface. */
data class ReaderPrefs(
    val theme: ReaderTheme = ReaderTheme.LIGHT,
    val fontSize: Int = 100,
    val lineSpacing: Float = 1.6f,
    val serif: Boolean = true,
)

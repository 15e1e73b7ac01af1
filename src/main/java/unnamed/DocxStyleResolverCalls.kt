package unnamed

/**
 * The style readers of DocxStyleResolver.kt as its callers name them
 * (`DocxStyleResolver.parseRunProps(node, theme)`); the document theme may be given as the DOCX
 * renderer's [Theme] or as the [OfficeTheme] it wraps.
 */
object DocxStyleResolver {
    fun parseParagraphProps(node: XNode?, theme: OfficeTheme): ParagraphProperties = node.parseParagraphProps(theme)
    fun parseParagraphProps(node: XNode?, theme: Theme): ParagraphProperties = node.parseParagraphProps(theme.base)

    fun parseRunProps(node: XNode?, theme: OfficeTheme): RunStyle = node.parseRunProps(theme)
    fun parseRunProps(node: XNode?, theme: Theme): RunStyle = node.parseRunProps(theme.base)

    fun parseBorders(node: XNode?, theme: OfficeTheme): Borders? = node.parseBorders(theme)
    fun parseBorders(node: XNode?, theme: Theme): Borders? = node.parseBorders(theme.base)

    fun parseShading(node: XNode?, theme: OfficeTheme): Int? = node.parseShading(theme)
    fun parseShading(node: XNode?, theme: Theme): Int? = node.parseShading(theme.base)

    fun symbolCharToString(char: String): String = unnamed.symbolCharToString(char)

    fun formatNumber(value: Int, numFmt: String): String = unnamed.formatNumber(value, numFmt)
}

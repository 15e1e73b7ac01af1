package unnamed

/** One layer of text properties a shape's paragraphs inherit, weakest first. */
sealed class TextStyleSource {
    /** A list style element (lstStyle, a master's titleStyle/bodyStyle/otherStyle, defaultTextStyle). */
    class LstStyleSource(val node: XNode) : TextStyleSource()

    /** Run defaults from a shape style's fontRef or a table style's tcTxStyle. */
    class FontRefStyle(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val typeface: String? = null,
        color: Pair<*, *>? = null,
    ) : TextStyleSource() {
        @Suppress("UNCHECKED_CAST")
        val color: Pair<Int, Float>? = color as Pair<Int, Float>?
        val font: String? get() = typeface
    }
}

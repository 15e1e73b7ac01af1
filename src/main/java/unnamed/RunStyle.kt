package unnamed

/**
 * Character formatting of a run (`w:rPr`); null means "not set here", so layers can be merged with
 * [mergeWith] (the receiver is the higher layer).
 */
class RunStyle(
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: String? = null,
    val strikethrough: Boolean? = null,
    val color: Int? = null,
    val highlight: Int? = null,
    val shading: Int? = null,
    val fontSizeHalfPt: Int? = null,
    val fontFamily: String? = null,
    val allCaps: Boolean? = null,
    val smallCaps: Boolean? = null,
    val verticalAlign: String? = null,
    val vanish: Boolean? = null,
    val characterSpacingTwips: Int? = null,
) {
    val font: String? get() = fontFamily
    val sizeHalfPt: Int? get() = fontSizeHalfPt
    val strike: Boolean? get() = strikethrough
    val caps: Boolean? get() = allCaps
    val spacing: Int? get() = characterSpacingTwips
    val hidden: Boolean? get() = vanish

    /** This layer over [lower]: every property set here wins. */
    fun mergeWith(lower: RunStyle?): RunStyle {
        if (lower == null) return this
        return RunStyle(
            bold = bold ?: lower.bold,
            italic = italic ?: lower.italic,
            underline = underline ?: lower.underline,
            strikethrough = strikethrough ?: lower.strikethrough,
            color = color ?: lower.color,
            highlight = highlight ?: lower.highlight,
            shading = shading ?: lower.shading,
            fontSizeHalfPt = fontSizeHalfPt ?: lower.fontSizeHalfPt,
            fontFamily = fontFamily ?: lower.fontFamily,
            allCaps = allCaps ?: lower.allCaps,
            smallCaps = smallCaps ?: lower.smallCaps,
            verticalAlign = verticalAlign ?: lower.verticalAlign,
            vanish = vanish ?: lower.vanish,
            characterSpacingTwips = characterSpacingTwips ?: lower.characterSpacingTwips,
        )
    }
}

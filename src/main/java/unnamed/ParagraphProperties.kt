package unnamed

/**
 * Paragraph formatting (`w:pPr`); lengths in twips (dxa). null means "not set here", so layers can
 * be merged with [merge] (the receiver is the higher layer).
 */
class ParagraphProperties(
    val alignment: String? = null,
    val spaceBeforeDxa: Int? = null,
    val spaceAfterDxa: Int? = null,
    val lineSpacing: Int? = null,
    val lineSpacingRule: String? = null,
    val indentLeftDxa: Int? = null,
    val indentRightDxa: Int? = null,
    val firstLineIndent: Int? = null,
    val hangingIndent: Int? = null,
    val numId: String? = null,
    val numIlvl: Int? = null,
    val shadingColor: Int? = null,
    val borders: Borders? = null,
    val pageBreakBefore: Boolean? = null,
    val rtl: Boolean? = null,
    val contextualSpacing: Boolean? = null,
    val paragraphRunStyle: RunStyle? = null,
) {
    val align: String? get() = alignment
    val spacingBefore: Int? get() = spaceBeforeDxa
    val spacingAfter: Int? get() = spaceAfterDxa
    val lineRule: String? get() = lineSpacingRule
    val indentLeft: Int? get() = indentLeftDxa
    val indentRight: Int? get() = indentRightDxa
    val firstLine: Int? get() = firstLineIndent
    val hanging: Int? get() = hangingIndent
    val ilvl: Int? get() = numIlvl
    val shading: Int? get() = shadingColor
    /** The paragraph mark's run properties (`w:pPr/w:rPr`). */
    val runProps: RunStyle? get() = paragraphRunStyle

    /**
     * This layer over [lower]. The indents go together: a layer that sets firstLine clears an
     * inherited hanging indent and the other way round, as one `w:ind` element sets one of them.
     */
    fun merge(lower: ParagraphProperties?): ParagraphProperties {
        if (lower == null) return this
        val ownFirstLine = firstLineIndent != null || hangingIndent != null
        return ParagraphProperties(
            alignment = alignment ?: lower.alignment,
            spaceBeforeDxa = spaceBeforeDxa ?: lower.spaceBeforeDxa,
            spaceAfterDxa = spaceAfterDxa ?: lower.spaceAfterDxa,
            lineSpacing = lineSpacing ?: lower.lineSpacing,
            lineSpacingRule = if (lineSpacing != null) lineSpacingRule else lineSpacingRule ?: lower.lineSpacingRule,
            indentLeftDxa = indentLeftDxa ?: lower.indentLeftDxa,
            indentRightDxa = indentRightDxa ?: lower.indentRightDxa,
            firstLineIndent = if (ownFirstLine) firstLineIndent else lower.firstLineIndent,
            hangingIndent = if (ownFirstLine) hangingIndent else lower.hangingIndent,
            numId = numId ?: lower.numId,
            numIlvl = numIlvl ?: lower.numIlvl,
            shadingColor = shadingColor ?: lower.shadingColor,
            borders = borders?.merge(lower.borders) ?: lower.borders,
            pageBreakBefore = pageBreakBefore ?: lower.pageBreakBefore,
            rtl = rtl ?: lower.rtl,
            contextualSpacing = contextualSpacing ?: lower.contextualSpacing,
            paragraphRunStyle = paragraphRunStyle?.mergeWith(lower.paragraphRunStyle) ?: lower.paragraphRunStyle,
        )
    }

    fun mergeWith(lower: ParagraphProperties?): ParagraphProperties = merge(lower)
}

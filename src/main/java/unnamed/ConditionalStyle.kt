package unnamed

/** A table style's conditional formatting (`w:tblStylePr`: firstRow, band1Horz, ...). */
class ConditionalStyle(
    val paraProps: ParagraphProperties,
    val charProps: RunStyle,
    val shading: Int?,
    val borders: Borders?,
) {
    val paragraphProps: ParagraphProperties get() = paraProps
    val runProps: RunStyle get() = charProps
}

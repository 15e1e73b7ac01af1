package unnamed

/** A table style resolved along its basedOn chain. [cellMargins] is the `w:tblCellMar` node. */
class TableProperties(
    val paragraphProps: ParagraphProperties,
    val runProps: RunStyle,
    val borders: Borders?,
    val cellMargins: XNode?,
    val shading: Int?,
    val conditionalStyles: Map<String, ConditionalStyle>,
)

package unnamed

/** Paragraph and run properties that a table cell's style hands to the paragraphs inside it. */
class CellProps(val paragraphProps: ParagraphProperties, val runProps: RunStyle)

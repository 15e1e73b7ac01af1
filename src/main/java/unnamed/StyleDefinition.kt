package unnamed

/** One `w:style` of styles.xml: its id, type, `w:basedOn` parent, own node and own (unmerged) properties. */
class StyleDefinition(
    val styleId: String,
    val type: String,
    val basedOn: String?,
    val node: XNode,
    val paraProps: ParagraphProperties,
    val runProps: RunStyle,
)

package unnamed

// ── Blocks ──
sealed interface Block {
    data class Heading(val level: Int, val text: String) : Block
    data class Paragraph(val text: String) : Block
    data class Bullet(val text: String, val ordered: Boolean, val number: Int) : Block
    /**
     * Header, aligns and rows are not checked against each other for matching lengths.
     */
    data class Table(
        val header: List<String>,
        val aligns: List<ColumnAlignment>,
        val rows: List<List<String>>,
    ) : Block
    data object Rule : Block
    /** A math block, stored as raw LaTeX. */
    data class Math(val latex: String) : Block
    /** A mermaid block, stored as raw mermaid source. */
    data class Mermaid(val source: String) : Block
    /** A code block, stored as its raw text. */
    data class Code(val text: String) : Block
    /** A blockquote. */
    data class Quote(val text: String) : Block
    /**
     * Like Rule, Blank carries no data, so each has a single shared instance.
     */
    data object Blank : Block
}

package unnamed

// The forms in which DocxDocumentRenderer calls the block writer of DocxHtmlRenderer.kt (on
// itself) and DocxHtmlRenderer.kt resolves DrawingML colours against the document theme.

/** Renders [nodes] (body, header, footer or note content) of this document into [out]. */
fun DocxDocumentRenderer.renderNodes(nodes: List<XNode>, out: StringBuilder, part: RelationScope, cell: CellProps?) =
    renderNodes(this, nodes, out, part, cell)

/** A DrawingML colour element (with its modifiers) against the document theme's colour scheme. */
fun resolveColor(node: XNode?, theme: Theme): Pair<Int, Float>? = ColorParser.resolveColor(node, theme.base)

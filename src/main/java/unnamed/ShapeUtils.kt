package unnamed

/** The text body readers and writers of TextRenderKt.kt, under the names the shape and table writers call them. */
object ShapeUtils {
    fun parseBoolean(value: String?): Boolean = unnamed.parseBoolean(value)

    fun hasRenderableText(txBody: XNode?): Boolean = unnamed.hasRenderableText(txBody)

    /** The bodyPr layers merged, weakest first. */
    fun mergeBodyProperties(layers: List<XNode?>): BodyProps = parseBodyProps(layers)

    fun hyperlinkAttributes(part: DiagramBinding, hlink: XNode?): String? = unnamed.hyperlinkAttributes(part, hlink)

    fun renderTextBody(
        part: DiagramBinding,
        txBody: XNode,
        layers: List<TextStyleSource>,
        body: BodyProps,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        out: StringBuilder,
        outerShadow: String?,
    ) = writeTextBox(part, txBody, layers, body, x, y, width, height, out, outerShadow)

    fun writeParagraphs(part: DiagramBinding, txBody: XNode, layers: List<TextStyleSource>, body: BodyProps, out: StringBuilder) =
        unnamed.writeParagraphs(part, txBody, layers, body, out)
}

package unnamed

/**
 * The DrawingML fill, line and effect readers and their SVG / CSS writers (DrawingMlSvg.kt), under
 * the names the slide and table writers call them.
 */
object StyleUtils {
    fun findFillChild(parent: XNode?): XNode? = unnamed.findFillChild(parent)

    fun toPaint(
        draw: ColorResolver,
        fill: XNode?,
        phClr: Int? = null,
        rels: Map<String, Relationship>? = null,
        group: Fill? = null,
    ): Fill? = unnamed.toPaint(draw, fill, phClr, rels, group)

    /** The fill of a background scope (bgPr). */
    fun resolveFill(
        draw: ColorResolver,
        fill: XNode?,
        phClr: Int?,
        rels: Map<String, Relationship>?,
        group: Fill?,
    ): Fill? = unnamed.toPaint(draw, fill, phClr, rels, group)

    /** A theme fill style (fillStyleLst / bgFillStyleLst entry), its phClr standing for [phClr]. */
    fun fillFromStyle(draw: ColorResolver, style: XNode, phClr: Int?): Fill? = unnamed.toPaint(draw, style, phClr)

    fun parseBlipFill(fill: XNode, rels: Map<String, Relationship>?): Fill.BlipFill = blipPaint(fill, rels)

    fun parseStroke(draw: ColorResolver, layers: List<XNode?>, phClr: Int?): ChartLine? =
        unnamed.parseStroke(draw, layers, phClr)

    fun outerShadowCss(draw: ColorResolver, effects: XNode?, phClr: Int?): String? =
        unnamed.outerShadowCss(draw, effects, phClr)

    /** CSS background declarations of a paint; empty for none. */
    fun paintToCss(paint: Fill?): String = unnamed.paintToCss(paint) ?: ""

    fun paintToSvg(paint: Fill?, defs: StringBuilder, ids: IdSource, width: Float, height: Float): String? =
        unnamed.paintToSvg(paint, defs, ids, width, height)

    fun strokeToSvg(stroke: ChartLine?, defs: StringBuilder, ids: IdSource, withEnds: Boolean): String =
        unnamed.strokeToSvg(stroke, defs, ids, withEnds)
}

package unnamed

/**
 * One DrawingML shape geometry (a preset definition or a custGeom): its adjust values and guides
 * as formulas, the text rectangle and the paths.
 */
class GeometryCatalog(
    val adjustments: List<Pair<String, String>>,
    val guides: List<Pair<String, String>>,
    /** Formulas or names of the text rectangle's l, t, r, b; null for the whole box. */
    val textRect: List<String>?,
    val paths: List<PathDef>,
) {
    /** A path in its own coordinate space [w] x [h] (0 means the shape's space). */
    class PathDef(val w: Long, val h: Long, val fill: String, val stroke: Boolean, val commands: List<XNode>)

    /** Reads a custGeom (or a preset's definition element, which has the same children). */
    object CustomGeometryParser {
        fun parse(node: XNode): GeometryCatalog {
            fun guides(list: String) = node.findChild(list)?.findChildren("gd")?.mapNotNull { gd ->
                gd.getAttribute("name")?.let { it to (gd.getAttribute("fmla") ?: "val 0") }
            }.orEmpty()
            val rect = node.findChild("rect")?.let { r ->
                listOf(r.getAttribute("l") ?: "l", r.getAttribute("t") ?: "t", r.getAttribute("r") ?: "r", r.getAttribute("b") ?: "b")
            }
            val paths = node.findChild("pathLst")?.findChildren("path")?.map { p ->
                PathDef(
                    p.getLongAttribute("w") ?: 0L,
                    p.getLongAttribute("h") ?: 0L,
                    p.getAttribute("fill") ?: "norm",
                    p.getAttribute("stroke")?.let(::parseBoolean) ?: true,
                    p.elementChildren,
                )
            }.orEmpty()
            return GeometryCatalog(guides("avLst"), guides("gdLst"), rect, paths)
        }
    }
}

package unnamed

/** One slide layout or master part: its zip [path], root element and relationships. */
class SlidePart(val path: String, val root: XNode, val relationships: Map<String, Relationship>) {
    val shapeTree: XNode? get() = root.findChild("cSld")?.findChild("spTree")
}

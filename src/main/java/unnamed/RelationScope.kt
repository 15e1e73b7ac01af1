package unnamed

/** The part being rendered: its relationships (by id) and whether its paragraphs may be edited. */
class RelationScope(val relationships: Map<String, Relationship>, val editing: Boolean) {
    val editable: Boolean get() = editing
}

package unnamed

/** One entry of an Office part's `.rels`: its id, type (last path segment), resolved target, and whether it points outside the package. */
data class Relationship(val id: String, val type: String, val target: String, val external: Boolean)

package unnamed

/** A rendered deck: the HTML page, the number of slides and whether any slide has speaker notes. */
class RenderResult(val html: String, val slideCount: Int, val hasNotes: Boolean)

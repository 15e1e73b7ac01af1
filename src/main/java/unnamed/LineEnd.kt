package unnamed

/** A headEnd / tailEnd: its type and its "sm" / "med" / "lg" width and length. */
data class LineEnd(val type: String, val width: String, val length: String)

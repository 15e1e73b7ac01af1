package unnamed

/** A bookmark of a PDF's outline: its title, zero-based page and nesting depth. */
data class OutlineEntry(val title: String, val pageIndex: Int, val depth: Int)

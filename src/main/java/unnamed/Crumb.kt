package unnamed

/** One segment of the breadcrumb bar: its [label] and the folder [path] it opens. */
data class Crumb(val label: String, val path: String)

package unnamed

/** The HTML viewer's two views: the sandboxed rendering and the highlighted source. */
enum class ViewerMode(val label: String) {
    PREVIEW("Preview"),
    SOURCE("Source"),
}

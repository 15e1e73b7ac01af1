package unnamed

/**
 * The title, body and other text styles from [part]'s `txStyles` element, together with the
 * [theme] and [colorMap] they are used with. Each style is null when the part lacks it.
 */
class ThemedTextStyles internal constructor(
    val part: SlidePart,
    val theme: Theme,
    val colorMap: Map<String, String>,
) {
    /**
     * Looked up once, at construction. Without a txStyles child, all three styles are null.
     */
    private val txStyles: XNode? = part.root.findChild("txStyles")

    internal val titleStyle: XNode? = txStyles?.findChild("titleStyle")
    internal val bodyStyle: XNode? = txStyles?.findChild("bodyStyle")
    internal val otherStyle: XNode? = txStyles?.findChild("otherStyle")
}

package unnamed

/**
 * The state one shape tree is drawn with: the part it belongs to ([part]), the master's text styles
 * ([textStyles]), the slide's layout ([slideLayout]), whether the tree is the slide's own ([isSlide]),
 * whether placeholders are skipped (master and layout trees), the EMU-to-pixel [transform] and the
 * fill a group hands to its children.
 */
internal class RenderContext(
    val part: DiagramBinding,
    val textStyles: ThemedTextStyles?,
    val slideLayout: SlideLayout?,
    val isSlide: Boolean,
    val skipPlaceholders: Boolean,
    val transform: ShapeTransform,
    val inheritedFill: Fill? = null,
) {
    val draw: ColorResolver get() = part.draw
    val drawContext: ColorResolver get() = part.draw
    val colors: DiagramBinding get() = part
    val themedTextStyles: ThemedTextStyles? get() = textStyles

    /** The same context for the children of a group, in the group's child space. */
    fun forGroup(group: ShapeTransform, fill: Fill?): RenderContext =
        RenderContext(part, textStyles, slideLayout, isSlide, skipPlaceholders, group, fill)

    /**
     * The placeholders a slide shape inherits from, nearest first: the layout's placeholder of the
     * same idx (or else type), then the master's placeholder of the same kind.
     */
    fun placeholderChain(ph: XNode): List<ChainEntry> {
        val type = ph.getAttribute("type")
        val idx = ph.getAttribute("idx")
        val chain = ArrayList<ChainEntry>(2)
        val layout = slideLayout?.part
        if (isSlide && layout != null) {
            findPlaceholder(layout.shapeTree, type, idx)?.let { chain.add(ChainEntry(it, layout.relationships)) }
        }
        val master = textStyles?.part
        if (master != null) {
            // The master is matched by type alone; a layout placeholder may name the type the slide left out.
            val layoutType = chain.firstOrNull()?.let { getPlaceholderRef(it.node)?.getAttribute("type") } ?: type
            findPlaceholder(master.shapeTree, layoutType, null)?.let { chain.add(ChainEntry(it, master.relationships)) }
        }
        return chain
    }

    private fun findPlaceholder(tree: XNode?, type: String?, idx: String?): XNode? {
        if (tree == null) return null
        val shapes = tree.elementChildren.filter { getPlaceholderRef(it) != null }
        if (idx != null) {
            shapes.firstOrNull { getPlaceholderRef(it)?.getAttribute("idx") == idx }?.let { return it }
        }
        val kind = placeholderKind(type)
        // An exact type match wins over a match of the same kind (title for ctrTitle, body for subTitle).
        return shapes.firstOrNull { getPlaceholderRef(it)?.getAttribute("type") == (type ?: "body") }
            ?: shapes.firstOrNull { placeholderKind(getPlaceholderRef(it)?.getAttribute("type")) == kind }
    }
}

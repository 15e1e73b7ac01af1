package unnamed

/**
 * What the shapes of one part are drawn against: the colour resolver, the part's relationships,
 * the slide number shown by slidenum fields ([resources]) and the slide part to index map used by
 * slide-jump links ([options]).
 */
class DiagramBinding(
    val draw: ColorResolver,
    val relationships: Map<String, Relationship>,
    val resources: Int,
    val options: Map<String, Int>,
) {
    val drawContext: ColorResolver get() = draw
    val slideNumber: Int get() = resources
    val slideIds: Map<String, Int> get() = options

    /** Colour for phClr references made outside a style; none at this level. */
    val placeholderColor: Int? get() = null
}

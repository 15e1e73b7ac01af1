package unnamed

/** The shape writers of ShapeSvgWriter.kt that the slide renderer and the table writer call. */
internal object ShapeSvgWriter {
    fun resolveFillRef(draw: ColorResolver, ref: XNode?): Fill? = unnamed.resolveFillRef(draw, ref)

    fun renderChildren(renderer: PresentationRenderer, tree: XNode, ctx: RenderContext, out: StringBuilder) =
        unnamed.renderChildren(renderer, tree, ctx, out)

    fun getPlaceholderRef(shape: XNode): XNode? = unnamed.getPlaceholderRef(shape)
}

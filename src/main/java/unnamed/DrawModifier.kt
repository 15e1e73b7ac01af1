package unnamed

/**
 * A node that runs [onDraw] and then draws the content.
 */
class DrawModifier(
    var onDraw: wy5.() -> Unit,
) : f7c.c(), DrawingNode {
    override fun ConfigScope.draw() {
        // onDraw runs first, so the content is painted over its output.
        onDraw.invoke(this)
        drawContent()
    }

}

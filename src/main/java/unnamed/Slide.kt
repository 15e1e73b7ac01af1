package unnamed

/**
 * One slide: its shapes as PptxSlideReader reads them, and whether every shape has a size of its
 * own. [partName] is the slide's part in the file (e.g. "ppt/slides/slide3.xml"), null for a slide
 * added since the file was read; such a slide is written from [templatePart] (the slide it copies)
 * or from [layoutPart] (the layout it was made from).
 */
class Slide(
    val shapes: List<SlideElement>,
    val positioned: Boolean,
) {
    var partName: String? = null
    var templatePart: String? = null
    var layoutPart: String? = null

    /** The text boxes the editor lets the user change, in document order. */
    fun items(): List<SlideElement.TextBox> = shapes.filterIsInstance<SlideElement.TextBox>()

    /** A new slide with the same shapes and texts, written from this slide's part. */
    fun duplicate(): Slide {
        val copy = Slide(
            shapes.map { shape ->
                if (shape is SlideElement.TextBox) {
                    SlideElement.TextBox(shape.x, shape.y, shape.width, shape.height, shape.paragraphs).also {
                        it.originalText = shape.originalText
                        it.text = shape.text
                        it.shapeIndex = shape.shapeIndex
                    }
                } else shape
            },
            positioned,
        )
        copy.templatePart = partName ?: templatePart
        copy.layoutPart = layoutPart
        return copy
    }
}

package unnamed

/** Transforms from shape xfrm EMU to pixels on the stage. */
object RenderTransform {
    val Identity: ShapeTransform get() = ShapeTransform.IDENTITY
}

typealias GroupTransform = ShapeTransform

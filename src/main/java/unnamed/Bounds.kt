package unnamed

/** A shape's box on the slide, in pixels, with its rotation in degrees and its flips. */
data class Bounds(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rotation: Float = 0f,
    val flipH: Boolean = false,
    val flipV: Boolean = false,
)

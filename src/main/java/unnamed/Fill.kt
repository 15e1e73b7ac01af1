package unnamed

/** A resolved DrawingML fill. */
sealed class Fill {
    data object NoFill : Fill()

    data class SolidPaint(val color: Int, val alpha: Float) : Fill()

    /** Stops are sorted; [angleDegrees] is the lin angle, [radial] a path gradient centred at [centerX], [centerY] (0..1). */
    data class GradientPaint(
        val stops: List<ColorStop>,
        val angleDegrees: Float,
        val radial: Boolean,
        val centerX: Float,
        val centerY: Float,
    ) : Fill()

    /** [srcRect] holds the left, top, right, bottom crop fractions, or null for no crop. */
    class BlipFill(val uri: String?, val srcRect: FloatArray?, val alpha: Float, val tileRect: Boolean) : Fill() {
        val src: String? get() = uri
        val crop: FloatArray? get() = srcRect
    }
}

/*
 * Paints with one packed colour value: applyTo puts the colour on the paint, scaled by the given
 * alpha, and clears any shader left from an earlier brush.
 */
package unnamed

/** A brush with no shader, just one colour. */
class SolidColor(
    val value: Long,
) : PaintBrush() {
    override fun applyTo(size: Long, p: CanvasPaint, alpha: Float) {
        p.strokeWidth = 1.0F
        val color = value
        // An alpha of exactly 1 keeps the colour unchanged. Otherwise the colour's own alpha is
        // multiplied by it, so 0.8 with an alpha of 0.5 becomes 0.4.
        p.color = if (alpha == 1.0f) {
            color
        } else {
            Color2.copy(color, Color2.alpha(color) * alpha)
        }
        if (p.shader != null) {
            p.shader = null
        }
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if ((other is SolidColor) && Color2.isEqual(value, other.value)) {
            return true
        }
        return false
    }
    override fun hashCode(): Int =
        Color2.hashOf(value)
	override fun toString(): String {
        return "SolidColor(value=" + Color2.toText(value) + ")"
    }
}

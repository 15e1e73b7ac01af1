package unnamed

import androidx.compose.ui.graphics.Shape

/** Contains three [Shape]s to represent different states of an interactive component. */
class ThreeStateShapes(
    /** [Shape] for the default/resting state. */
    public val shape: Shape,
    /** [Shape] for the pressed state, or `null`. */
    public val pressedShape: Shape?,
    /** [Shape] for the checked/selected state, or `null`. */
    public val checkedShape: Shape?
) {
    /**
     * Each shape is compared with its own equals, so two distinct instances can still be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ThreeStateShapes) return false

        if (shape != other.shape) return false
        if (pressedShape != other.pressedShape) return false
        if (checkedShape != other.checkedShape) return false

        return true
    }

    /**
     * Null shapes are skipped rather than hashed as zero; equal instances have the same nulls, so
     * this stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = shape.hashCode()
        if (pressedShape != null) result = 31 * result + pressedShape.hashCode()
        if (checkedShape != null) result = 31 * result + checkedShape.hashCode()
        return result
    }
}

/*
 * Holds a normal and a pressed Shape and compares instances by both, so equal pairs act alike as
 * keys.
 */
package unnamed

import androidx.compose.ui.graphics.Shape

class ButtonShapes(
    val shape: Shape,
    val pressedShape: Shape
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ButtonShapes) return false

        if (shape != other.shape) return false
        if (pressedShape != other.pressedShape) return false

        return true
    }

    override fun hashCode(): Int {
        var result = shape.hashCode()
        // Mixing with 31 keeps the order of the two shapes significant in the hash.
        result = 31 * result + pressedShape.hashCode()
        return result
    }
}

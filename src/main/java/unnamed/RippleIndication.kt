/*
 * Supplies a ripple indication. Compose calls create once for each interaction source to get a
 * RippleNode. The ripple color comes either from a supplied ColorProducer or from a fixed Color.
 */
package unnamed

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material3.ripple.RippleNode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.unit.Dp

internal class RippleIndication private constructor(
    private val bounded: Boolean,
    private val radius: Dp,
    private val colorProducer: ColorProducer?,
    private val color: Color,
) : IndicationNodeFactory {
    /**
     * The public constructor accepts only a fixed color, so colorProducer is null for instances it
     * builds.
     */
    constructor(bounded: Boolean, radius: Dp, color: Color) : this(bounded, radius, null, color)

    override fun create(interactionSource: InteractionSource): KeyHandler {
        // A fixed color is wrapped in a producer that always returns it, because RippleNode takes
        // a producer.
        val producer = colorProducer ?: ColorProducer { color }
        return RippleNode(interactionSource, bounded, radius, producer)
    }

    /**
     * Equality covers all four fields, so two factories with the same settings compare equal and
     * Compose can treat them as the same indication.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RippleIndication) return false
        if (bounded != other.bounded) return false
        if (radius != other.radius) return false
        if (colorProducer != other.colorProducer) return false
        if (color != other.color) return false
        return true
    }

    /**
     * The hash combines the same four fields, with a null producer counted as 0, in line with
     * equals.
     */
    override fun hashCode(): Int {
        var result = bounded.hashCode()
        result = (31 * result) + radius.hashCode()
        result = (31 * result) + (colorProducer?.hashCode() ?: 0)
        result = (31 * result) + color.hashCode()
        return result
    }
}

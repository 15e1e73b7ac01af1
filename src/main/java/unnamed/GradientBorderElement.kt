/*
 * Modifier element that builds and refreshes a GradientBorderNode. The base NodeModifier holds the
 * colors, endpoints, size and corner radius. strokeWidth is kept only here, so create, update,
 * equals and hashCode each handle it on top of the base behaviour.
 */
package unnamed

internal class GradientBorderElement(
    override val color: Long,
    override val secondaryColor: Long,
    override val start: fui,
    override val end: fui,
    override val width: Float,
    val strokeWidth: Float,
    override val height: Float,
    override val cornerRadius: Float,
) : NodeModifier<GradientBorderNode>(
    color,
    secondaryColor,
    start,
    end,
    width,
    height,
    cornerRadius
) {

    override fun create(): GradientBorderNode {
        return GradientBorderNode(
            color = color,
            secondaryColor = secondaryColor,
            start = start,
            end = end,
            width = width,
            strokeWidth = strokeWidth,
            height = height,
            cornerRadius = cornerRadius,
        )
    }

    override fun update(node: GradientBorderNode) {
        // The base properties are copied first. strokeWidth is not carried by the base, so it is
        // then set on the reused node.
        super.applyBaseProperties(node)
        node.strokeWidth = strokeWidth
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GradientBorderElement) return false
        // strokeWidth is compared as well, so elements that differ only in stroke width count as
        // unequal; hashCode mixes it in to stay consistent.
        if (!super.equals(other)) return false

        if (strokeWidth != other.strokeWidth) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + strokeWidth.hashCode()
        return result
    }
}

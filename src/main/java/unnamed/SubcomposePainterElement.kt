/*
 * Describes a painter-drawing modifier as an immutable element: create builds a
 * SubcomposePainterNode from its seven fields, and update copies them onto an existing node.
 * Equality and hashing cover the same seven fields. Invalidation is targeted, touching semantics
 * only when the description changes and measurement only when the painter's intrinsic size
 * changes.
 */
package unnamed

class SubcomposePainterElement(
    val painter: ContentPainter,
    val alignment: ContentAlignment,
    val contentScale: ContentScaling,
    val alpha: Float,
    val colorFilter: ColorFilter2?,
    val clipToBounds: Boolean,
    val contentDescription: String?,

) : ModifierElement<SubcomposePainterNode>() {
    override fun create(): SubcomposePainterNode {
        return SubcomposePainterNode(
            painter = painter,
            alignment = alignment,
            contentScale = contentScale,
            alpha = alpha,
            colorFilter = colorFilter,
            clipToBounds = clipToBounds,
            contentDescription = contentDescription

        )
    }

    override fun update(node: SubcomposePainterNode) {
        // This is read before the painter is replaced below; afterwards the node would hold the
        // new painter and the comparison would always be equal.
        val sameIntrinsicSize = node.painter.intrinsicSize == painter.intrinsicSize
        node.painter = painter
        node.alignment = alignment
        node.contentScale = contentScale
        node.alpha = alpha
        node.colorFilter = colorFilter
        node.clipToBounds = clipToBounds

        // Only reassign contentDescription when it differs, to avoid needless invalidation.
        if (node.contentDescription != contentDescription) {
            node.contentDescription = contentDescription
            Invalidator.invalidateSemantics(node)
        }

        // A new painter whose intrinsic size differs, e.g. 100x100 becoming 200x50, needs a new
        // measure pass; an equal size does not.
        if (!sameIntrinsicSize) {
            LayerUtilsKt.invalidateMeasurement(node)
        }
        node.launchIfEnabled()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SubcomposePainterElement) return false
        if (painter != other.painter) return false
        if (alignment != other.alignment) return false
        if (contentScale != other.contentScale) return false
        // compareTo is used so that NaN equals NaN and 0.0f differs from -0.0f, which matches
        // Float.hashCode in hashCode.
        if (alpha.compareTo(other.alpha) != 0) return false
        if (colorFilter != other.colorFilter) return false
        if (clipToBounds != other.clipToBounds) return false
        if (contentDescription != other.contentDescription) return false
        return true
    }

    override fun hashCode(): Int {
        // This is the usual 31-multiplier combination over the fields that equals compares; a null
        // filter or description contributes 0.
        var result = painter.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + contentScale.hashCode()
        result = 31 * result + alpha.hashCode()
        result = 31 * result + (colorFilter?.hashCode() ?: 0)
        result = 31 * result + clipToBounds.hashCode()
        result = 31 * result + (contentDescription?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SubcomposeContentPainterElement(painter=" + painter + ", alignment=" + alignment +
            ", contentScale=" + contentScale + ", alpha=" + alpha + ", colorFilter=" + colorFilter +
            ", clipToBounds=" + clipToBounds + ", contentDescription=" + contentDescription + ")"
    }
}

/*
 * Describes padding for a Compose modifier chain. create builds a PaddingNode from the four Dp
 * sides and the rtlAware flag, and update writes those same values onto an existing node. equals
 * and hashCode compare just those five values.
 */
package unnamed

import androidx.compose.foundation.layout.PaddingNode

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.platform.InspectorInfo

/**
 * Element that applies padding on each side through a [PaddingNode].
 */
private class PaddingElement(
    private val start: Dp = Dp.Unspecified,
    private val top: Dp = Dp.Unspecified,
    private val end: Dp = Dp.Unspecified,
    private val bottom: Dp = Dp.Unspecified,
    private val rtlAware: Boolean,
    private val inspector: InspectorInfo.() -> Unit
) : ModifierNodeElement<PaddingNode>() {
    override fun create(): PaddingNode =
        PaddingNode(
            start = start,
            top = top,
            end = end,
            bottom = bottom,
            rtlAware = rtlAware
        )

    /**
     * Every field is overwritten, so a reused node keeps nothing from the element it was built
     * from.
     */
    override fun update(node: PaddingNode) {
        node.start = start
        node.top = top
        node.end = end
        node.bottom = bottom
        node.rtlAware = rtlAware
    }

    /**
     * This combines the same five fields that equals compares, so equal elements hash alike.
     */
    override fun hashCode(): Int = (((start.hashCode() * 31 +
        top.hashCode()) * 31 +
        end.hashCode()) * 31 +
        bottom.hashCode()) * 31 +
        rtlAware.hashCode()

    override fun equals(other: Any?): Boolean = other is PaddingElement &&
        start == other.start &&
        top == other.top &&
        end == other.end &&
        bottom == other.bottom &&
        rtlAware == other.rtlAware
}

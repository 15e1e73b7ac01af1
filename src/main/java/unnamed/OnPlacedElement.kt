/*
 * A Compose modifier element that creates an OnPlacedNode for the callback and, on update, puts
 * the new callback into the existing node. Equality compares callback identity.
 */
package unnamed

import androidx.compose.ui.layout.OnPlacedNode
import androidx.compose.ui.node.ModifierNodeElement

internal class OnPlacedElement(
    private val onPlaced: (PlacedCoordinates) -> Unit,
) : ModifierNodeElement<OnPlacedNode>() {
    override fun create(): OnPlacedNode = OnPlacedNode(onPlaced)
    override fun update(node: OnPlacedNode) {
        node.callback = onPlaced
    }
    override fun equals(other: Any?): Boolean =
        other === this || other is OnPlacedElement && onPlaced === other.onPlaced

    override fun hashCode(): Int = onPlaced.hashCode()
}

/*
 * A Compose modifier element that builds a HeightNode from an IntrinsicSize and the
 * enforceIncoming flag, and copies both values into an existing node on update. equals and
 * hashCode look only at those two values, so Compose reuses or updates a node based on them alone.
 */
package unnamed

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

private class HeightElement(
    val height: IntrinsicSize,
    val enforceIncoming: Boolean,
    val inspectorInfo: (InspectorInfo) -> Unit
) : ModifierNodeElement<HeightNode>() {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        val otherElement = if (other is HeightElement) other else null
        if (otherElement == null) {
            return false
        }
        // inspectorInfo is left out on purpose, so two elements that differ only in inspector data
        // count as equal.
        return height == otherElement.height && enforceIncoming == otherElement.enforceIncoming
    }

    override fun create(): HeightNode {
        return HeightNode(height, enforceIncoming)
    }

    override fun hashCode(): Int {
        // 1231 and 1237 are the values java.lang.Boolean.hashCode returns for true and false.
        return (height.hashCode() * 31) + (if (enforceIncoming) 1231 else 1237)
    }

    override fun update(node: HeightNode) {
        node.height = height
        node.enforceIncoming = enforceIncoming
    }
}

/*
 * Acts as the Compose modifier element for a width constraint: it creates a j2a node from its
 * width and enforceIncoming flag, and reuses that node later by pushing new values into it.
 * Equality decides whether Compose updates the existing node.
 */
package unnamed

import androidx.compose.ui.node.ModifierNodeElement

private class WidthElement(
    val width: e2a,
    val enforceIncoming: Boolean,
    val inspectorInfo: wx9.() -> Unit,
) : ModifierNodeElement<j2a>() {
    override fun create() = j2a(width, enforceIncoming)

    /**
     * This is called with the node made earlier by create, so it writes the new values into that
     * node instead of allocating another.
     */
    override fun update(node: j2a) {
        node.b3(width)
        node.a3(enforceIncoming)
    }

    /**
     * inspectorInfo is left out of equality and hashing, so a change only to it never triggers an
     * update.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherModifier = other as? WidthElement ?: return false
        return width == otherModifier.width && enforceIncoming == otherModifier.enforceIncoming
    }

    override fun hashCode(): Int {
        var result = width.hashCode()
        result = 31 * result + enforceIncoming.hashCode()
        return result
    }
}

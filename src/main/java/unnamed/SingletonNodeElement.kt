/*
 * A single shared modifier element that creates a fresh SingletonModifierNode and leaves existing
 * nodes unchanged on update.
 */
package unnamed

import androidx.compose.ui.node.ModifierNodeElement

internal object SingletonNodeElement : ModifierNodeElement<SingletonModifierNode>() {
    override fun create(): SingletonModifierNode = SingletonModifierNode()

    override fun update(node: SingletonModifierNode) = Unit

    /**
     * Equality is by identity, so every use of this object compares equal.
     */
    override fun equals(other: Any?): Boolean {
        return other === this
    }

    override fun hashCode(): Int {
        return identityHashCode(this)
    }
}

package unnamed

import androidx.compose.ui.node.NodeKind

/**
 * A node with indexed, named children.
 */
interface NodeTree {

    /**
     * Number of children of this node.
     */
    val childCount: Int

    /**
     * Returns the [NodeTree] at the provided [index].
     */
    fun getChild(
        index: Int
    ): NodeTree

    /**
     * The name of the child at the provided [index].
     */
    fun getChildName(
        index: Int
    ): String?

    /**
     * The name of this node.
     */
    val name: String?

    /**
     * Whether the child at the provided [index] is marked.
     */
    fun isChildMarked(
        index: Int
    ): Boolean

    val kind: NodeKind

    val isInline: Boolean

    object Defaults {
        /**
         * JvmStatic lets Java callers use Defaults.isEnabled without the instance; it returns
         * false for every tree.
         */
        @JvmStatic
        fun isEnabled(tree: NodeTree): Boolean = false
    }
}

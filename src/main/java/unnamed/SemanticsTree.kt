/*
 * Looks up semantics info by id from nodes, builds configurations around the root and outer node,
 * and forwards updates to every queued r8h listener.
 */
package unnamed

import kotlinx.coroutines.NodeList

class SemanticsTree(
    private val root: poa,
    private val outerNode: zj6,
    private val nodes: NodeList<poa>
) {
    val modifiers = ActionQueue<r8h>(2)

    fun getSemanticsInfo(semanticsId: Int): o8h? {
        return nodes.get(semanticsId)
    }

    val rootInfo: o8h
        get() = root

    fun createConfiguration(): SemanticsNodeConfig {
        return SemanticsNodeConfig(outerNode, false, root, m8h())
    }

    fun dispatchSemantics(
        semanticsInfo: o8h,
        previousSemanticsConfiguration: m8h
    ) {
        // Listeners run in queue order, each receiving the same info and previous configuration.
        modifiers.forEach {
            it.update(semanticsInfo, previousSemanticsConfiguration)
        }
    }
}

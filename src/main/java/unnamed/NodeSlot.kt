/*
 * Mutable holder of a slot index, a node index and a node count.
 */
package unnamed

internal class NodeSlot(var slotIndex: Int, var nodeIndex: Int, var nodeCount: Int) {
}

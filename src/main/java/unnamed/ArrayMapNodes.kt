/*
 * Builds resized copies of a flat array that holds key/value pairs in two adjacent slots and nodes
 * in one slot each. Every helper returns a new array and never writes to the receiver.
 * hashFragment picks the 5-bit slice that selects a slot.
 */
package unnamed

internal fun <K, V> Array<Any?>.insertKeyValueAt(keyIndex: Int, key: K, value: V): Array<Any?> =
    arrayOfNulls<Any?>(size + 2).also {
        copyInto(it, endIndex = keyIndex)              // 原键值对前半部分：保持不变
        copyInto(it, keyIndex + 2, keyIndex, size)     // 后移原数组中其余元素
        it[keyIndex] = key                             // 插入 key
        it[keyIndex + 1] = value                       // 插入 value
    }

internal fun Array<Any?>.removeKeyValueAt(keyIndex: Int): Array<Any?> =
    arrayOfNulls<Any?>(size - 2).also {
        copyInto(it, endIndex = keyIndex)              // 原键值对前半部分：保持不变
        copyInto(it, keyIndex, keyIndex + 2, size)     // 跳过原 keyIndex、keyIndex + 1的键值对
    }

internal fun Array<Any?>.removeNodeAt(nodeIndex: Int): Array<Any?> =
    arrayOfNulls<Any?>(size - 1).also {
        copyInto(it, endIndex = nodeIndex)
        copyInto(it, nodeIndex, nodeIndex + 1, size)
    }

internal fun Array<Any?>.replaceEntryWithNodeAt(
    keyIndex: Int,
    nodeIndex: Int,
    newNode: ArrayMapNode<*, *>,
): Array<Any?> =
    arrayOfNulls<Any?>(size - 1).also {
        copyInto(it, endIndex = keyIndex)
        // Requires keyIndex + 2 <= nodeIndex. For example, [k0,v0,k1,v1,N] with keyIndex 0 and
        // nodeIndex 4 gives [k1,v1,newNode,N], so the new node lands just before the node that sat
        // at nodeIndex.
        copyInto(it, keyIndex, keyIndex + 2, nodeIndex)  // 跳过结构发生变化的键值对
        it[nodeIndex - 2] = newNode                      // 插入 node
        copyInto(it, nodeIndex - 1, nodeIndex, size)
    }

/**
 * 在 [keyIndex] 处插入键值对，同时移除 [nodeIndex] 处的节点，
 * 因此数组长度只增加 1。
 */
internal fun <K, V> Array<Any?>.insertEntryBeforeNodeAt(
    nodeIndex: Int,
    keyIndex: Int,
    key: K,
    value: V,
): Array<Any?> =
    this.copyOf(size + 1).also {
        // Shifts the tail after nodeIndex right by one, then shifts the pairs from keyIndex right
        // by two over the node. For example, [k0,v0,N] with keyIndex 2 and nodeIndex 2 becomes
        // [k0,v0,k,v].
        it.copyInto(it, nodeIndex + 2, nodeIndex + 1, size)
        it.copyInto(it, keyIndex + 2, keyIndex, nodeIndex)
        it[keyIndex] = key
        it[keyIndex + 1] = value
    }

internal fun hashFragment(index: Int, shift: Int): Int {
    // Takes 5 bits starting at shift, giving 0..31; index 96 with shift 5 yields 3.
    return (index shr shift) and 0b11111
}

/*
 * Walks a hash trie depth-first, keeping one TrieNodeIterator per level in path, with currentIndex
 * marking the level that holds the next key. The constructor points level 0 at the root and calls
 * advance. Each next() returns that key and then advances, so hasNext is already settled before
 * the caller asks.
 */
package unnamed

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.TrieNode
import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableSet.TrieNodeIterator

abstract class PersistentHashMapIterator<K, V, T>(
    node: TrieNode<K, V>,
    val path: Array<TrieNodeIterator<K, V, T>>
) : Iterator<T> {

    private var hasMore = true
    private var currentIndex = 0

    init {
        // Only the first entryCount()*2 buffer slots are read as key and value pairs.
        path[0].reset(node.buffer, node.entryCount() * 2)
        setIndex(0)
        advance()
    }

    fun ensureHasNext() {
        if (!hasNext()) IteratorUtil.throwNoSuchElement()
    }

    fun currentKey(): K {
        ensureHasNext()
        return path[currentIndex].currentKey()
    }

    fun advance() {
        if (path[currentIndex].hasNextKey()) return

        // Climbs from the current level toward the root, trying at each level to descend into its
        // next child before giving that level up.
        for (i in currentIndex downTo 0) {
            var descendAt = descend(i)

            if (descendAt == -1 && path[i].hasNextNode()) {
                path[i].moveToNextNode()
                descendAt = descend(i)
            }

            if (descendAt != -1) {
                setIndex(descendAt)
                return
            }

            // This level is exhausted: step the parent on and point this level at the empty node.
            if (i > 0) path[i - 1].moveToNextNode()
            path[i].reset(TrieNode.EMPTY.buffer, 0)
        }

        hasMore = false
    }

    fun descend(pathIndex: Int): Int {
        if (path[pathIndex].hasNextKey()) return pathIndex

        if (path[pathIndex].hasNextNode()) {
            val node = path[pathIndex].currentNode()
            // The child below level 6 is read across its full buffer size, and path needs at least
            // eight iterators for this write.
            if (pathIndex == 6) {
                path[pathIndex + 1].reset(node.buffer, node.buffer.size)
            } else {
                path[pathIndex + 1].reset(node.buffer, node.entryCount() * 2)
            }
            return descend(pathIndex + 1)
        }

        return -1
    }

    override fun hasNext(): Boolean = hasMore

    fun setIndex(index: Int) {
        currentIndex = index
    }

    override fun next(): T {
        ensureHasNext()
        return path[currentIndex].next().also { advance() }
    }
}

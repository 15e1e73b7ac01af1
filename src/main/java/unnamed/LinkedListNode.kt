/*
 * Doubly linked list node whose links change through compare-and-set on field updaters, so threads
 * can link and unlink nodes without locks. setNextIfNull appends a node and markRemoved seals one,
 * and both succeed only while the next link is still null. A sealed node reports no next node and
 * counts as the tail. Subclasses define removal through isRemoved, and unlink splices the nearest
 * live neighbours together.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

public abstract class LinkedListNode<N : LinkedListNode<N>>(prev: N?) {
    // The field names are looked up by the updaters below.
    @Volatile
    private var `_next$volatile`: Any? = null

    /**
     * Starts as the constructor's prev. After clearPrev sets it to null, unlink keeps it null.
     */
    @Volatile
    private var `_prev$volatile`: Any? = prev

    private companion object {
        val _nextUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LinkedListNode::class.java,
            Any::class.java,
            "_next\$volatile"
        )
        val _prevUpdater = AtomicReferenceFieldUpdater.newUpdater(
            LinkedListNode::class.java,
            Any::class.java,
            "_prev\$volatile"
        )
    }

    /** Next node, or null when there is none or the node was closed. */
    @Suppress("UNCHECKED_CAST")
    public val next: N?
        get() {
            val value = getNextRaw()
            if (value === CLOSED_MARKER) return null
            return value as N?
        }

    @Suppress("UNCHECKED_CAST")
    public val prev: N? get() = `_prev$volatile` as N?

    public abstract fun isRemoved(): Boolean

    public val isTail: Boolean get() = next == null

    public fun getNextRaw(): Any? = `_next$volatile`

    public fun setNextIfNull(value: N): Boolean = _nextUpdater.compareAndSet(this, null, value)

    public val prevAlive: N?
        get() {
            var cur: N? = prev
            while (cur != null && cur.isRemoved()) cur = cur.prev
            return cur
        }

    public val nextAlive: N
        get() {
            // Throws if there is no next node; unlink reaches this only after its isTail check.
            var cur: N = next!!
            while (cur.isRemoved()) {
                // Stops at the last node even when that node is removed, so the result can itself
                // be removed.
                cur = cur.next ?: break
            }
            return cur
        }

    /**
     * Succeeds only on a node that has no successor yet. After that, setNextIfNull fails on this
     * node and next reads null.
     */
    public fun markRemoved(): Boolean = _nextUpdater.compareAndSet(this, null, CLOSED_MARKER)

    public fun clearPrev() {
        _prevUpdater.set(this, null)
    }

    /** Links the nearest live neighbours to each other, skipping removed nodes; the tail is never unlinked. */
    public fun unlink() {
        if (isTail) return
        while (true) {
            val prevNode = prevAlive
            val nextNode = nextAlive
            while (true) {
                val current = _prevUpdater.get(nextNode)
                // A prev already cleared to null stays null; otherwise it is pointed at the live
                // predecessor. The inner loop retries if another thread changed the link in
                // between.
                if (_prevUpdater.compareAndSet(nextNode, current, if (current == null) null else prevNode)) break
            }
            if (prevNode != null) _nextUpdater.set(prevNode, nextNode)
            // Another thread may have removed either neighbour meanwhile, so the splice repeats
            // until both ends are live or the next end is the tail.
            if (nextNode.isRemoved() && !nextNode.isTail) continue
            if (prevNode != null && prevNode.isRemoved()) continue
            break
        }
    }
}

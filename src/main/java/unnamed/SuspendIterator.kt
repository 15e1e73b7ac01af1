package unnamed

/**
 * An iterator whose [hasNext] suspends until it is known whether another element follows.
 */
interface SuspendIterator<E> {
    /**
     * Returns true if there is another element to retrieve with [next].
     */
    suspend operator fun hasNext(): Boolean

    /**
     * Returns the next element.
     */
    operator fun next(): E
}

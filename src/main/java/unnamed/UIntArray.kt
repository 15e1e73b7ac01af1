/*
 * Presents an IntArray as a read-only Collection<UInt>, reading each Int's 32 bits as an unsigned
 * value. Each override passes the raw storage to a companion helper, and iteration goes through a
 * separate iterator over the same array.
 */
package unnamed

class UIntArray  constructor(private val storage: IntArray): Collection<UInt> {
    override val size: Int
        get() = lengthOf(storage)

    override fun isEmpty(): Boolean {
        return isEmptyArray(this.storage)
    }

    override fun iterator(): Iterator<UInt> {
        return iteratorOf(this.storage)
    }

    override fun containsAll(elements: Collection<kotlin.UInt>): Boolean {
        return storageContainsAll(this.storage, elements)
    }

    override fun contains(element: UInt): Boolean {
        // toInt keeps the bits, so 4294967295u matches a stored -1.
        return containsElement(element.toInt())
    }

    private fun containsElement(element: Int): Boolean {
        return storageContains(this.storage, element)
    }

    override fun equals(other: Any?): Boolean {
        return storageEquals(this.storage, other)
    }

    override fun hashCode(): Int {
        return hashOf(storage)
    }

    override fun toString(): String {
        return describe(storage)
    }

    companion object {
        fun storageContains(storage: IntArray, element: Int): Boolean {
            return storage.contains(element)
        }

        /**
         * An empty collection is always contained; any element that is not a UInt makes the result
         * false.
         */
        fun storageContainsAll(storage: IntArray, elements: Collection<kotlin.UInt>): Boolean {
            if (elements.isEmpty()) return true
            for (element in elements as Collection<*>) {
                if (element !is UInt || !storage.contains(element.toInt())) return false
            }
            return true
        }

        fun storageEquals(storage: IntArray, other: Any?): Boolean {
            if (other !is UIntArray) return false
            if (storage != other.storage) return false
            return true
        }

        fun elementAt(storage: IntArray, index: Int): UInt {
            return storage[index].toUInt()
        }

        fun lengthOf(storage: IntArray): Int {
            return storage.size
        }

        /**
         * Hashes by array content.
         */
        fun hashOf(storage: IntArray): Int {
            return storage.contentHashCode()
        }

        fun isEmptyArray(storage: IntArray): Boolean {
            return storage.size == 0
        }

        fun iteratorOf(storage: IntArray): Iterator<UInt> {
            return UIntArrayIterator(storage)
        }

        /**
         * Prints signed Int values, so a stored 4294967295u shows as -1.
         */
        fun describe(storage: IntArray): String {
            return "UIntArray(storage=${storage.contentToString()})"
        }
    }
}

private class UIntArrayIterator(private val storage: IntArray): kotlin.collections.Iterator<UInt> {
    private var index = 0

    override fun hasNext(): Boolean = index < storage.size
    /**
     * Past the end it does not throw: it reports the index and returns 0u, and the index stays
     * where it is, so later calls do the same.
     */
    override fun next(): UInt {
        val i = index
        if (i < storage.size) {
            index++
            return storage[i].toUInt()
        }
        IterationErrorReporter.report(i.toString())
        return 0u
    }
}

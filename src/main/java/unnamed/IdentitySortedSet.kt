/*
 * Keeps objects in an array sorted by the hash from t2j.a, with a parallel int array of those
 * hashes. add can then binary-search for a slot and use reference equality (===) to find
 * duplicates. Equal hashes form a contiguous run, which findCollision scans in both directions.
 * Entries are wrapped in HashEntry and compared through get(). Both arrays start at 16 and double
 * when full.
 */
package unnamed

class IdentitySortedSet<T : Any> {
    var values: Array<HashEntry<T>?> = arrayOfNulls(16)
        private set
    /**
     * For every i below size, hashes[i] is the hash of values[i], and the hashes are in ascending
     * order.
     */
    var hashes = IntArray(16)
        private set

    var size = 0

    fun add(value: T): Boolean {
        // This local shadows the property. It is read before this.size is incremented at the end.
        val size = size
        val hash = t2j.a(value)

        var insertionPoint = -1
        // With an empty set, insertionPoint stays -1, which converts to index 0 below.
        if (size > 0) {
            insertionPoint = binarySearch(value, hash)

            if (insertionPoint >= 0) {
                return false // Duplicate
            }
        }

        // Convert to insertion point
        insertionPoint = (-(insertionPoint + 1))

        // Ok now we need to insert the thing.
        if (size == values.size) {
            // Grow
            val newSize = size * 2
            // Example: full at 16 with insertion point 5 gives new arrays of 32. Elements 5 to 15
            // move to 6 to 16, elements 0 to 4 stay, and slot 5 is left open.
            val newValues = arrayOfNulls<HashEntry<T>?>(newSize)
            val newHashes = IntArray(newSize)

            values.copyInto(newValues, insertionPoint + 1, insertionPoint, size)
            values.copyInto(newValues, 0, 0, insertionPoint)
            hashes.copyInto(newHashes, insertionPoint + 1, insertionPoint, size)
            hashes.copyInto(newHashes, 0, 0, insertionPoint)
            values = newValues
            hashes = newHashes
        } else {
            // Shift along 1.
            values.copyInto(values, insertionPoint + 1, insertionPoint, size)
            hashes.copyInto(hashes, insertionPoint + 1, insertionPoint, size)
        }

        values[insertionPoint] = HashEntry(value)
        hashes[insertionPoint] = hash

        this.size++

        return true
    }

    /**
     * Returns the index of value if present, otherwise -(insertion point + 1). Example: with
     * hashes [3, 7] and valueHash 5, the loop ends with min 1 and returns -2.
     */
    private fun binarySearch(value: T, valueHash: Int): Int {
        var min = 0
        var max = size - 1

        var i = 0
        while (min <= max) {
            // ushr keeps the midpoint correct even if min + max overflows Int.
            i = (min + max) ushr 1

            val midHash = hashes[i]

            if (midHash < valueHash) {
                min = i + 1
            } else if (midHash > valueHash) {
                max = i - 1
            } else {
                // Hashes are identical.
                if (value === values[i]?.get()) return i // We have a straight match.

                // We have a collision.
                return findCollision(i, value, valueHash)
            }
        }
        // If we reach here, then we failed to find.
        return -(min + 1)
    }

    /**
     * On a miss, the insertion point is the first index after the run of equal hashes, or size
     * when the run reaches the end.
     */
    private fun findCollision(midIndex: Int, value: T, valueHash: Int): Int {
        // Search left.
        for (left in midIndex - 1 downTo 0) {
            // The scan stops at the first different hash, since equal hashes sit next to each
            // other.
            if (hashes[left] != valueHash) {
                // We have searched all collisions.
                break
            }

            if (values[left]?.get() === value) {
                return left
            }
        }

        // Search right
        for (i in midIndex + 1..<size) {
            if (hashes[i] != valueHash) {
                // We have searched all collisions.
                return -(i + 1)
            }

            if (values[i]?.get() === value) {
                return i
            }
        }

        // We couldn't find the value.

        return -(size + 1)
    }
}

/*
 * Map from Long keys to values held in parallel arrays sorted by key and searched by binary
 * search. put builds a new map and drops null-valued slots while copying. replace writes into the
 * existing values array in place.
 */
package unnamed

class ImmutableLongSparseMap(
    val size: Int,
    val keys: LongArray,
    val values: Array<Any?>,
) {
    /**
     * Returns the key's index, or -(insertion point + 1) when it is absent. For example, with keys
     * [2,5,9] and key 6, the loop ends with low 2 and returns -3.
     */
    fun indexOf(key: Long): Int {
        var low = 0
        var high = size - 1
        if (high == -1) return -1
        // A single entry is compared directly instead of searched.
        if (high == 0) {
            val onlyKey = keys[0]
            if (onlyKey == key) return 0
            // This follows the general encoding: -1 means insert before the single entry and -2
            // means insert after it.
            return if (onlyKey > key) -1 else -2
        }
        while (low <= high) {
            val mid = (low + high) ushr 1
            val cmp = keys[mid] - key
            if (cmp < 0) {
                low = mid + 1
            } else if (cmp > 0) {
                high = mid - 1
            } else {
                return mid
            }
        }
        return -(low + 1)
    }

    operator fun get(key: Long): Any? {
        val index = indexOf(key)
        return if (index >= 0) values[index] else null
    }

    fun put(key: Long, value: Any?): ImmutableLongSparseMap {
        val currentSize = size
        // Only non-null old values are counted, plus one slot for the new entry, so null slots
        // vanish from the result.
        val newSize = values.count { it != null } + 1

        val newKeys = LongArray(newSize)
        val newValues = arrayOfNulls<Any>(newSize)

        if (newSize > 1) {
            var oldIndex = 0
            var newIndex = 0

            while (newIndex < newSize && oldIndex < currentSize) {
                val oldKey = keys[oldIndex]
                val oldValue = values[oldIndex]
                // At the first larger old key, the new entry is placed and this loop stops; the
                // second loop copies the remaining old entries.
                if (oldKey > key) {
                    newKeys[newIndex] = key
                    newValues[newIndex] = value
                    newIndex++
                    break
                }
                if (oldValue != null) {
                    newKeys[newIndex] = oldKey
                    newValues[newIndex] = oldValue
                    newIndex++
                }
                oldIndex++
            }

            // If every old slot was used without meeting a larger key, the new entry belongs in
            // the last position.
            if (oldIndex == currentSize) {
                newKeys[newSize - 1] = key
                newValues[newSize - 1] = value
            } else {
                while (newIndex < newSize) {
                    val oldKey = keys[oldIndex]
                    val oldValue = values[oldIndex]
                    if (oldValue != null) {
                        newKeys[newIndex] = oldKey
                        newValues[newIndex] = oldValue
                        newIndex++
                    }
                    oldIndex++
                }
            }
        } else {
            newKeys[0] = key
            newValues[0] = value
        }

        return ImmutableLongSparseMap(newSize, newKeys, newValues)
    }

    fun replace(key: Long, value: Any?): Boolean {
        val index = indexOf(key)
        if (index < 0) return false
        // This mutates this map's values array in place instead of returning a new map; an absent
        // key returns false and changes nothing.
        values[index] = value
        return true
    }
}

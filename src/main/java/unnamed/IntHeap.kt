/*
 * Stores ints as a max-heap laid out level by level in a MutableIntList, with the largest at index
 * 0. push sifts a new value up, peek reads the top, and pop removes the top value together with
 * all its stored copies, sifting each replacement down.
 */
package unnamed

import androidx.collection.MutableIntList

/**
 * Binary max-heap of ints stored in a [MutableIntList].
 */
@JvmInline
value class IntHeap(private val list: MutableIntList = MutableIntList()) {

    fun push(value: Int) {
        // A value equal to the top or the last added one is not stored again
        if (list.isNotEmpty() && (list[0] == value || list[list.size - 1] == value)) {
            return
        }
        // The new value is written only once its slot is found, and each smaller parent on the way
        // shifts down into the hole.
        var index = list.size
        list.add(value)
        while (index > 0) {
            // The parent of index i is (i+1)/2-1, so index 4 has parent 1.
            val parent = ((index + 1) ushr 1) - 1
            val parentValue = list[parent]
            if (value > parentValue) {
                list[index] = parentValue
                index = parent
            } else {
                break
            }
        }
        list[index] = value
    }

    fun isNotEmpty(): Boolean =
        list.isNotEmpty()

    /**
     * peek and pop need a non-empty heap, so callers check isNotEmpty first.
     */
    fun peek(): Int =
        list.first()

    fun pop(): Int {
        val result = list[0]
        // Removes every copy of the maximum
        while (list.isNotEmpty() && list[0] == result) {
            list[0] = list.last()
            list.removeAt(list.size - 1)
            val size = list.size
            // Only indices below size/2 have a left child; with size 5, only 0 and 1 do.
            val half = size ushr 1
            var index = 0
            // Sift the moved element down
            while (index < half) {
                val value = list[index]
                // The children of index i are at 2i+1 and 2i+2, so index 1 has children 3 and 4.
                val right = (index + 1) * 2
                val left = right - 1
                val leftValue = list[left]
                if (right < size) {
                    val rightValue = list[right]
                    // The right child is taken only when strictly larger than the left, so ties go
                    // left.
                    if (rightValue > leftValue) {
                        if (rightValue > value) {
                            list[index] = rightValue
                            list[right] = value
                            index = right
                            continue
                        }
                        break
                    }
                }
                if (leftValue <= value) {
                    break
                }
                list[index] = leftValue
                list[left] = value
                index = left
            }
        }
        return result
    }
}

/*
 * Wraps a growable list of long ids, built from an optional array and exported back as an array.
 */
package unnamed

import androidx.collection.MutableLongList

class LongIdSet(

    array: LongArray?,

) {

    val set: MutableLongList = array?.let {
        val copy = it.copyOf()
        MutableLongList(copy.size).apply { addAll(copy) }
    } ?: MutableLongList()

    fun add(id: Long) {
        set.add(id)
    }

    fun toArray(): LongArray? {
        val size = set.size
        // An empty list exports as null rather than as an empty array.
        if (size == 0) {
            return null
        }
        val arr = LongArray(size)
        set.forEachIndexed { i, element ->
            arr[i] = element
        }
        return arr
    }

}

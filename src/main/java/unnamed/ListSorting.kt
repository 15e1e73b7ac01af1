/*
 * Provides sorting helpers for ActionArray and ActionQueue. sortedBy first checks order with
 * isSortedBy and returns the receiver unchanged when it is already sorted; otherwise it copies
 * into an ActionQueue and sorts that copy in place.
 */
package unnamed

public fun <T, K : Comparable<K>> ActionArray<T>.isSortedBy(selector: (T) -> K?): Boolean {
    if (size <= 1) return true
    // A null key anywhere counts as unsorted. For keys 1, 3, 2 the check fails at index 2 because
    // 3 > 2.
    var previousValue = selector(get(0)) ?: return false
    for (i in 1 until size) {
        val currentValue = selector(get(i)) ?: return false
        if (previousValue > currentValue) return false
        previousValue = currentValue
    }
    return true
}

public fun <T> ActionQueue<T>.removeLast(): T? {
    if (isEmpty()) {
        throwCollectionError("List is empty.")
        return null
    }
    val index = size - 1
    val item = get(index)
    removeAt(index)
    return item
}

public fun <T, K : Comparable<K>> ActionQueue<T>.sortInPlaceBy(selector: (T) -> K?) {
    val list = asMutableList()
    // compareValues orders null keys before non-null ones.
    if (list.size > 1) list.sortWith { a: T, b: T -> compareValues(selector(a), selector(b)) }
}

public fun <T, K : Comparable<K>> ActionArray<T>.sortedBy(selector: (T) -> K?): ActionArray<T> {
    if (isSortedBy(selector)) return this
    return copyToMutable().also { it.sortInPlaceBy(selector) }
}

@Suppress("UNCHECKED_CAST")
public fun <T> ActionArray<T>.copyToMutable(): ActionQueue<T> {
    return ActionQueue<T>(size).also { copy ->
        content.let { array ->
            for (i in 0 until _size) copy.add(array[i] as T)
        }
    }
}

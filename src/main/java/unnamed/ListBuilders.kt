/*
 * Small helpers that create and finish lists built on the standard library's ListBuilder, and that
 * convert or terminate arrays through java.util.
 */
package unnamed

import kotlin.collections.builders.ListBuilder

import java.util.Arrays
import java.util.Collections

/**
 * Works only on a list made by newListBuilder or newListBuilderWithCapacity, because any other
 * list fails the cast with a ClassCastException.
 */
internal fun <E> build(builder: List<E>): List<E> {
    @Suppress("UNCHECKED_CAST")
    return (builder as ListBuilder<E>).build()
}

// Returns an Object[] with the elements, reusing the array when it already is one and came from varargs.
internal fun <T> Array<out T>.copyToArrayOfAny(isVarargs: Boolean): Array<out Any?> =
        if (isVarargs && this.javaClass == Array<Any?>::class.java)
            this
        else
            Arrays.copyOf(this, this.size, Array<Any?>::class.java)

internal fun <E> newListBuilderWithCapacity(capacity: Int): MutableList<E> = ListBuilder<E>(capacity)

internal fun <E> newListBuilder(): MutableList<E> = ListBuilder()

internal fun <T> singletonList(element: T): List<T> {
    return Collections.singletonList(element)
}

/**
 * When the array is longer than the collection, the slot just after the last element is set to
 * null so readers can find the end. For example, a size of 3 in an array of length 5 nulls index
 * 3.
 */
internal fun <T> terminateArray(collectionSize: Int, array: Array<T>): Array<T> {
    if (collectionSize < array.size) {
        @Suppress("UNCHECKED_CAST")
        (array as Array<T?>)[collectionSize] = null
    }
    return array
}

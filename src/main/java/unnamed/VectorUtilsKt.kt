/*
 * Helpers for a persistent vector that branches 32 ways; indexSegment picks a 5-bit slot, e.g.
 * index 100 at shift 5 gives 3.
 */
package unnamed

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableList.PersistentVector

internal fun indexSegment(index: Int, shift: Int): Int =
    (index shr shift) and 31

internal fun <E> emptyVector(): PersistentVector<E> =
    EmptyVectorHolder.instance

internal fun singletonArray(element: Any?): Array<Any?> =
    arrayOfNulls<Any?>(32).also { it[0] = element }

/**
 * For size 40, clearing the low five bits of 39 gives 32.
 */
internal fun tailOffset(vectorSize: Int): Int =
    (vectorSize - 1) and 31.inv()

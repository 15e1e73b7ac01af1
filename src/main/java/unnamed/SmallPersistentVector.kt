/*
 * Backs a persistent list with a single array that is never modified. Reads index that array
 * directly. addAll copies into a new, larger array, or hands off to a vector builder seeded with
 * this buffer once the result would pass 32 elements.
 */
package unnamed

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableList.AbstractPersistentList
import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableList.PersistentVectorBuilder

/*
 * This implementation of PersistentList is used for lists with size <= 32. It directly stores
 * elements in the root array without additional data structures.
 */
class SmallPersistentVector<E>(
    @JvmField
    val buffer: Array<Any?>
) : AbstractPersistentList<E>(), List2<E> {

    init {
        // Kotlin's assert checks this only when JVM assertions are enabled.
        assert(buffer.size <= 32)
    }

    override val size: Int get() = buffer.size

    override fun get(index: Int): E {
        checkElementIndex(index, size)
        @Suppress("UNCHECKED_CAST")
        return buffer[index] as E
    }

    override fun indexOf(element: E): Int {
        return buffer.indexOf(element)
    }

    override fun lastIndexOf(element: E): Int {
        return buffer.lastIndexOf(element)
    }

    override fun listIterator(index: Int): ListIterator<E> {
        checkPositionIndex(index, size)
        @Suppress("UNCHECKED_CAST")
        return SmallVectorIterator(buffer, index, size)
    }

    /**
     * Adding nothing returns this same instance and allocates nothing.
     */
    override fun addAll(elements: Collection<E>): PersistentList<E> {
        return when (elements.isEmpty()) {
            true -> this
            // 30 elements plus 2 gives 32, so the result stays a small vector; 30 plus 3 gives 33,
            // so it goes through the builder.
            false -> when (size + elements.size <= 32) {
                true -> {
                    // copyOf pads the new slots with null, and the loop below fills them in order
                    // after the existing elements.
                    val os = buffer.copyOf(size + elements.size)
                    elements.forEachIndexed { i, item -> os[size + i] = item }
                    return SmallPersistentVector(os)
                }
                false -> builder().apply { addAll(elements) }.build()
            }
        }
    }

    override fun builder(): PersistentList.Builder<E> {
        @Suppress("UNCHECKED_CAST")
        return PersistentVectorBuilder(this, null, buffer, 0)
    }

    companion object {
        /**
         * Every empty small vector shares this one instance; the cast works for any E because the
         * array holds no elements.
         */
        private val EMPTY = SmallPersistentVector<Any?>(emptyArray())

        @Suppress("UNCHECKED_CAST")
        fun <E> emptyVector(): SmallPersistentVector<E> = EMPTY as SmallPersistentVector<E>
    }
}

/*
 * Gives lists a subList that returns a view reading through to the source list, with its range
 * checked once when the view is created.
 */
package unnamed

/**
 * A [List] implementation with support for slicing.
 */
interface ListWithSlices<E : Any?> : List<E>, Sliceable<E> {

    override fun subList(fromIndex: Int, toIndex: Int): ListWithSlices<E> =
        SubList(this, fromIndex, toIndex)

    class SubList<E : Any?> constructor(
        private val source: ListWithSlices<E>,
        private val offset: Int,
        private val end: Int
    ) : ListWithSlices<E>, AbstractListBase<E>() {

        init {
            SliceChecks.checkRange(offset, end, source.size)
        }

        /**
         * Returns the size of this sublist.
         */
        override var size = end - offset

        override fun get(index: Int): E {
            // The index is checked against the view's size, not the source's, so reads past the
            // view's end fail even when the source is longer.
            SliceChecks.checkIndex(index, size)
            return source[offset + index]
        }

        override fun subList(fromIndex: Int, toIndex: Int): ListWithSlices<E> {
            SliceChecks.checkRange(fromIndex, toIndex, size)
            // Nested slices point at the original source by adding offset; slicing 2 to 5 of a
            // view starting at 3 reads source indices 5 up to 8, exclusive.
            return SubList(source, fromIndex + offset, offset + toIndex)
        }
    }
}

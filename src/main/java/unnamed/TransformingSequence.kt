/*
 * Maps each source element through transform lazily as it is iterated. Every iterator call gets a
 * fresh source iterator, and e passes source and transform to FlatteningSequence.
 */
package unnamed

class TransformingSequence<T, R>(
    private val source: Sequence<T>,
    private val transform: (T) -> R
) : Sequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator: Iterator<T> = source.iterator()

        override fun hasNext() = iterator.hasNext()

        override fun next() = transform(iterator.next())
    }
    fun <E> e(iterator: (R) -> Iterator<E>): Sequence<E> {
        return FlatteningSequence(source, transform, iterator)
    }
}

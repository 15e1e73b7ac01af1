/*
 * Iterable that calls the factory on each iterator() call and wraps the fresh iterator in
 * SortEntryIterator.
 */
package unnamed

class IteratorFactoryIterable<T>(val iteratorFactory: () -> Iterator<T>) : Iterable<SortEntry<T>> {
    override fun iterator(): Iterator<SortEntry<T>> = SortEntryIterator(iteratorFactory())
}

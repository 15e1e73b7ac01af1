/*
 * A shared empty collection: iteration yields nothing, and drop and take return the same object.
 */
package unnamed

internal object EmptyIndexable : IndexedCollection<Nothing>, DropTakeCollection<Nothing> {
    override fun iterator(): Iterator<Nothing> = EmptyIterators
    override fun drop(n: Int): EmptyIndexable = EmptyIndexable
    override fun take(n: Int): EmptyIndexable = EmptyIndexable
}

/*
 * Wraps a cursor, built from the map's builder and the map itself, as a mutable entry iterator.
 * next pairs each value holder with the cursor's backing map and current key.
 */
package unnamed

class PersistentMapIterator<K, V>(
    map: PersistentMapBase<K, V>
) : MutableIterator<MutableMap.MutableEntry<K, V>> {
    val iterator = PersistentMapCursor(map.builder(), map)

    override fun next(): MutableMap.MutableEntry<K, V> {
        val holder = iterator.next() // must update iterator first
        return PersistentMapEntry(iterator.map().backingMap(), iterator.currentKey(), holder)
    }

    override fun hasNext(): Boolean {
        return iterator.hasNext()
    }

    override fun remove() {
        iterator.remove()
    }
}

/*
 * Exposes a PersistentHashMap's entries as a mutable set view. An entry is a member when the map
 * holds its key with an equal value. Removals delete through the map, and additions never return
 * normally because they go through unsupported(). retainAll builds a reduced map from the current
 * state record and commits it in an optimistic loop, retrying when attemptUpdate reports that
 * another write came first.
 */
package unnamed

import androidx.compose.runtime.external.kotlinx.collections.immutable.implementations.immutableMap.PersistentHashMap
import androidx.compose.runtime.snapshots.Snapshot

/** Wraps the map entry set of a [PersistentHashMap]. */
internal class MapEntrySet<K, V>(
    map: PersistentHashMap<K, V>
) : MapBackedSet<K, V, MutableMap.MutableEntry<K, V>>(map) {

    override fun contains(element: MutableMap.MutableEntry<K, V>): Boolean {
        return containsEntry(element)
    }

    override fun add(element: MutableMap.MutableEntry<K, V>): Boolean {
        return addEntry(element)
    }

    override fun addAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        return addAllEntries(elements)
    }

    override fun remove(element: MutableMap.MutableEntry<K, V>): Boolean {
        return removeEntry(element)
    }

    override fun containsAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        // Vacuously true for an empty collection.
        return elements.all { contains(it) }
    }

    override fun removeAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        var changed = false
        val iterator = elements.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            // Every matching entry is removed, also after something has already changed.
            changed = (containsEntry(element) && map.remove(element.key) != null) || changed
        }
        return changed
    }

    override fun retainAll(elements: Collection<MutableMap.MutableEntry<K, V>>): Boolean {
        // Duplicate keys in elements keep the last value. Example: map {a=1, b=2} with elements
        // [a=1, b=3] gives newMap {a=1, b=3}; b's value differs, so b is removed, the map becomes
        // {a=1} and the result is true.
        val newMap = elements.associate { it.key to it.value }
        var changed = false
        do {
            // The map and its modification count are read together under lock() so that
            // attemptUpdate can reject the write if another write landed since.
            val (oldMap, modification) = synchronized(lock()) {
                val current = currentRecord(map.firstStateRecord as PersistentHashMap.StateRecord<K, V>)
                current.map to current.modification
            }
            val builder = oldMap.builder()
            for (entry in map.entries) {
                if (entry.key !in newMap || entry.value != newMap[entry.key]) {
                    builder.remove(entry.key)
                    changed = true
                }
            }
            val updatedMap = builder.build()
            // If no entry was dropped, the built map equals the old one, so it returns without
            // writing or notifying.
            if (updatedMap == oldMap) return changed
            val record = map.firstStateRecord as PersistentHashMap.StateRecord<K, V>
            // Commit against the modification count read above; retry when another write won.
            val snapshot: Snapshot
            val committed: Boolean
            synchronized(snapshotLock()) {
                snapshot = Snapshot.current
                committed = map.attemptUpdate(writableRecord(record, map, snapshot), modification, updatedMap)
            }
            notifyWrite(snapshot, map)
        } while (!committed)
        return changed
    }

    override fun iterator(): MutableIterator<MutableMap.MutableEntry<K, V>> {
        // Walks the entries of the currently readable record.
        return EntryIterator(map, map.readable.map.entries.iterator())
    }

    fun containsEntry(element: MutableMap.MutableEntry<K, V>): Boolean {
        val value = map[element.key]
        return value == element.value
    }

    fun addEntry(element: MutableMap.MutableEntry<K, V>): Nothing = unsupported()

    fun addAllEntries(elements: Collection<MutableMap.MutableEntry<K, V>>): Nothing = unsupported()

    fun removeEntry(element: MutableMap.MutableEntry<K, V>): Boolean {
        return containsEntry(element) && map.remove(element.key) != null
    }
}

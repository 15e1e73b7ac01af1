/*
 * Wraps an access-ordered LinkedHashMap, so get moves an entry to the end and entries() lists
 * least recently used first.
 */
package unnamed

/**
 * Карта с порядком доступа (access order) для LRU-кэша.
 */
internal class LruMap<K : Any, V : Any>(
    initialCapacity: Int,
    loadFactor: Float
) {
    private val map: LinkedHashMap<K, V> = LinkedHashMap(initialCapacity, loadFactor, true)

    operator fun get(key: K): V? = map[key]
    /**
     * Returns a live view of the map, not a copy.
     */
    fun entries(): Set<Map.Entry<K, V>> = map.entries
    val isEmpty: Boolean get() = map.isEmpty()
    fun put(key: K, value: V): V? = map.put(key, value)
    fun remove(key: K): V? = map.remove(key)
}

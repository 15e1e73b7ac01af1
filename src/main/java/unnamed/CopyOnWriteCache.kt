/*
 * Caches produced values in an immutable map snapshot, and get reads it without locking. A miss
 * copies the snapshot, adds the new value and swaps the copy in by compare-and-set. If another
 * writer changed it first, the loop retries, so producer may run more than once per key.
 */
package unnamed


import java.util.HashMap
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class CopyOnWriteCache<K : Any, V> {
    @Volatile
    private var current: Map<K, V> = emptyMap()

    fun getOrPut(
        key: K,
        producer: (K) -> V,
    ): V {
        while (true) {
            val snapshot = current
            // A stored null counts as a miss, so a key whose value is null is produced again on
            // every call.
            snapshot[key]?.let { return it }

            val replacement = HashMap(snapshot)
            val value = producer(key)
            replacement[key] = value

            if (CURRENT_UPDATER.compareAndSet(this, snapshot, replacement)) {
                return value
            }
        }
    }

    fun get(key: K): V? = current[key]

    companion object {
        /**
         * The updater works on the field named current, so renaming that field breaks the
         * compare-and-set.
         */
        private val CURRENT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            CopyOnWriteCache::class.java,
            Map::class.java,
            "current",
        )
    }
}

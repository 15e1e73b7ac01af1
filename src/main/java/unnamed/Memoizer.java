/*
 * Caches one value per key behind a lock on the map, and calls create only when a key is absent.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Thread-safe cache that creates each value once per key. */
public abstract class Memoizer<K, V> {
    public final Map<K, V> cache;

    public Memoizer() {
        super();
        this.cache = new HashMap<K, V>();
    }

    public abstract V create(K arg);

    public V get(final K k) {
        final V value;
        synchronized (this.cache) {
            // Testing with containsKey rather than for null lets a null result be cached. create
            // runs while the lock is held.
            if (!this.cache.containsKey(k)) {
                final V create = this.create(k);
                this.cache.put(k, create);
                return create;
            }
            value = this.cache.get(k);
        }
        return value;
    }
}

/*
 * Caches images under jxb.b keys through weak references, so the cache itself keeps no image
 * alive. Each key maps to a list kept in descending size order, and a() returns the first entry
 * whose image is still reachable, hence the largest. c() calls and a() calls for a known key count
 * toward pruneIfNeeded, which sweeps cleared references and empty keys on every eleventh counted
 * call.
 */
package unnamed

import java.lang.ref.WeakReference

internal class WeakImageCache : wel {
    private class CacheEntry(
        val imageReference: WeakReference<xb9>,
        val extras: Map<String, Any>,
        val size: Long,
    )

    // Group entries by key. Sort entries in the group descending by their size.
    private val entries = mutableMapOf<jxb.b, MutableList<CacheEntry>>()
    private var operationCount = 0

    override fun a(key: jxb.b): jxb.c? {
        // A missing key returns null before pruneIfNeeded, so such misses do not count toward
        // pruning.
        val entries = entries[key] ?: return null
        var returnValue: jxb.c? = null

        // Pull the first entry that has an image.
        for (i in 0..entries.lastIndex) {
            val entry = entries[i]
            val image = entry.imageReference.get()
            if (image != null) {
                returnValue = jxb.c(image, entry.extras)
                break
            }
        }
        pruneIfNeeded()

        return returnValue
    }

    override fun c(
        key: jxb.b,
        image: xb9,
        extras: Map<String, Any>,
        size: Long,
    ) {
        val entries = entries.getOrPut(key) { mutableListOf() }
        val entry = CacheEntry(
            imageReference = WeakReference(image),
            extras = extras,
            size = size,
        )

        // Insert the entry sorted by descending size.
        if (entries.isNotEmpty()) {
            // Example: sizes [300, 100] plus a new 200 skip 300 and insert at index 1, giving
            // [300, 200, 100]; an equal size goes before the existing one.
            for (i in 0..entries.lastIndex) {
                val currentEntry = entries[i]
                if (size < currentEntry.size) {
                    continue
                }
                if (currentEntry.imageReference.get() === image) {
                    entries[i] = entry // Replace the existing reference.
                } else {
                    entries.add(i, entry) // Insert the reference before the current entry.
                }
                break
            }
            // The entry is still unplaced here when every existing entry is larger; for example,
            // adding 50 to [300, 100] appends it.
            if (entries.none { it === entry }) entries += entry
        } else {
            // Add the initial entry.
            entries += entry
        }
        pruneIfNeeded()
    }

    override fun e(key: jxb.b): Boolean {
        // Drops the key's whole list, live images included, and does not count toward pruning.
        val removed = entries.remove(key)
        if (removed == null) {
            return false
        }
        return true
    }

    override fun clear() {
        operationCount = 0
        entries.clear()
    }

    private fun pruneIfNeeded() {
        // Periodically prune the cache by removing cleared references.
        if (operationCount++ >= NUM_INTERVALS_TO_PRUNE) {
            pruneEntries()
        }
    }

    private fun pruneEntries() {
        operationCount = 0
        val iterator = entries.values.iterator()
        while (iterator.hasNext()) {
            val value = iterator.next()

            // Fast path for keys with at most one entry.
            if (value.size <= 1) {
                val entry = dv2.q0(value)
                if (entry?.imageReference?.get() == null) {
                    iterator.remove()
                }
                continue
            }

            var removed = 0
            // removed shifts the index after each deletion: for [dead, live, dead], i=0 deletes
            // index 0, i=1 checks index 0, and i=2 deletes index 1.
            for (i in 0..value.lastIndex) {
                if ((value[i - removed]).imageReference.get() == null) {
                    value.removeAt(i - removed)
                    removed += 1
                }
            }

            if (value.isEmpty()) {
                iterator.remove()
            }
        }
    }

    internal companion object {
        private const val NUM_INTERVALS_TO_PRUNE = 10
    }
}

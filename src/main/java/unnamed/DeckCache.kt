package unnamed

import java.io.File

/**
 * Parsed decks keyed by file path, each stored with the file's lastModified
 * time at insertion. A read whose current lastModified differs drops the
 * entry. Holds at most [MAX_SIZE] decks; the earliest inserted goes first.
 */
object DeckCache {
    private const val MAX_SIZE = 2

    private val cache = LinkedHashMap<String, Pair<Long, Deck>>()

    @Synchronized
    fun getDeck(path: String): Deck? {
        // File.lastModified gives 0 for a missing file, so a hit needs matching timestamps.
        val mtime = runCatching { File(path).lastModified() }.getOrDefault(0L)
        val hit = cache[path] ?: return null
        // Any change in the timestamp, earlier or later, evicts the entry.
        return if (hit.first == mtime) hit.second else {
            cache.remove(path)
            null
        }
    }

    @Synchronized
    fun putDeck(path: String, deck: Deck) {
        val mtime = runCatching { File(path).lastModified() }.getOrDefault(0L)
        cache[path] = mtime to deck
        // Drop the earliest inserted entries until the cap holds.
        while (cache.size > MAX_SIZE) {
            // LinkedHashMap keeps insertion order, and storing an existing path again does not
            // move it forward.
            val eldest = cache.keys.firstOrNull() ?: break
            cache.remove(eldest)
        }
    }

    @Synchronized
    fun clearCache() {
        cache.clear()
        SiblingCache.clear()
    }
}

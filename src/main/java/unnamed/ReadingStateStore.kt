/*
 * Persists each book's reading position and bookmarks in one SharedPreferences file, using a key
 * made of a prefix plus the bookId. A position is stored as a "chapter:offset" string and
 * bookmarks as a JSON array. Both loads fall back to defaults when data is missing or malformed.
 * `addBookmark` and `removeBookmark` each load the whole list, change it and save it back in full.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Each book's reading position and bookmarks, kept by the book's path. */
class ReadingStateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("epub_reading_state", Context.MODE_PRIVATE)

    private fun positionKey(bookId: String) = "position:$bookId"
    private fun bookmarksKey(bookId: String) = "bookmarks:$bookId"

    /** The saved position, or the start of the book. */
    suspend fun loadPosition(bookId: String): ReadingPosition = withContext(Dispatchers.IO) {
        val raw = prefs.getString(positionKey(bookId), null)
        // Example: "3:0.42" gives chapter 3 and offset 0.42. A missing or unparseable part becomes
        // 0. The constructor call then clamps a negative chapter to 0 and the offset into 0..1.
        val chapter = raw?.substringBefore(':')?.toIntOrNull() ?: 0
        // With an empty default for `substringAfter`, a string without ':' yields an empty offset
        // text, which parses to null and becomes 0f.
        val offset = raw?.substringAfter(':', "")?.toFloatOrNull() ?: 0f
        ReadingPosition(chapter.coerceAtLeast(0), offset.coerceIn(0f, 1f))
    }

    suspend fun savePosition(bookId: String, position: ReadingPosition) = withContext(Dispatchers.IO) {
        prefs.edit().putString(positionKey(bookId), "${position.chapter}:${position.offset}").apply()
    }

    suspend fun loadBookmarks(bookId: String): List<Bookmark> = withContext(Dispatchers.IO) {
        val raw = prefs.getString(bookmarksKey(bookId), null) ?: return@withContext emptyList()
        // Any malformed JSON or missing field empties the whole list; partial entries are never
        // returned.
        runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // `progress` round-trips as a double because JSONObject has no float getter, so it
                // is narrowed back with `toFloat`.
                Bookmark(o.getInt("chapter"), o.getDouble("progress").toFloat(), o.getString("title"), o.getLong("createdAt"))
            }
        }.getOrDefault(emptyList())
    }

    suspend fun saveBookmarks(bookId: String, bookmarks: List<Bookmark>) = withContext(Dispatchers.IO) {
        val array = JSONArray()
        bookmarks.forEach {
            array.put(
                JSONObject()
                    .put("chapter", it.chapterIndex)
                    .put("progress", it.progress.toDouble())
                    .put("title", it.title)
                    .put("createdAt", it.createdAt),
            )
        }
        prefs.edit().putString(bookmarksKey(bookId), array.toString()).apply()
    }

    /** Adds a bookmark titled by its chapter and place, and returns the updated list. */
    suspend fun addBookmark(bookId: String, chapterIndex: Int, href: String, offset: Float): List<Bookmark> {
        // Example: href "OEBPS/ch05.xhtml#sec2" with offset 0.374 gives the title "ch05.xhtml ·
        // 37%". The folder and the fragment are dropped, and `toInt` truncates the percentage.
        val title = "${href.substringAfterLast('/').substringBefore('#')} \u00b7 ${(offset * 100).toInt()}%"
        val updated = loadBookmarks(bookId) + Bookmark(chapterIndex, offset, title, System.currentTimeMillis())
        saveBookmarks(bookId, updated)
        return updated
    }

    /** Removes [bookmark] and returns the updated list. */
    suspend fun removeBookmark(bookId: String, bookmark: Bookmark): List<Bookmark> {
        // Removes every stored bookmark equal to the argument, so exact duplicates are removed
        // together.
        val updated = loadBookmarks(bookId).filterNot { it == bookmark }
        saveBookmarks(bookId, updated)
        return updated
    }
}

/*
 * Stores the last viewed page of each document in private shared preferences, under a key built
 * from a hash of the document id. saveProgress keeps only pages between the first and the last and
 * clears the entry otherwise. After an entry is cleared, getSavedPageIndex returns 0.
 */
package unnamed

import android.content.Context
import java.security.MessageDigest

internal class PageProgressStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getSavedPageIndex(documentId: String): Int =
        preferences.getInt(pageKey(documentId), 0).coerceAtLeast(0)

    fun saveProgress(documentId: String, pageIndex: Int, pageCount: Int) {
        // With a pageCount of 10, indexes 1 to 8 are saved, while 0, 9 and anything higher clear
        // the entry. With a single page, any positive index is saved.
        if (pageIndex <= 0 || (pageCount > 1 && pageIndex >= pageCount - 1)) {
            clearProgress(documentId)
            return
        }
        preferences.edit().putInt(pageKey(documentId), pageIndex).apply()
    }

    fun clearProgress(documentId: String) {
        preferences.edit().remove(pageKey(documentId)).apply()
    }

    // The key is derived from the SHA-256 hash of the document id.
    private fun pageKey(documentId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(documentId.toByteArray(Charsets.UTF_8))
        return buildString(PAGE_KEY_PREFIX.length + digest.size * 2) {
            append(PAGE_KEY_PREFIX)
            digest.forEach { byte -> append((byte.toInt() and 0xFF).toString(16).padStart(2, '0')) }
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "fylo_pdf_progress"
        const val PAGE_KEY_PREFIX = "page_"
    }
}

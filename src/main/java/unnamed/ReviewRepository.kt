/*
 * Persists review-prompt state in preferences: whether the review is done and the
 * epoch-millisecond time of the next prompt. Reads take the store's first emission and fall back
 * to empty preferences on IOException.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import java.io.IOException

class ReviewRepository(context: Context) {

    private val store = context.applicationContext.reviewStore

    suspend fun isDone(): Boolean = read()[REVIEW_DONE_KEY] ?: false

    suspend fun markDone(): Preferences =
        store.edit { it[REVIEW_DONE_KEY] = true }

    /**
     * When no time is stored yet, this writes now plus 180000 ms and returns it, so later calls
     * return the same stored value.
     */
    suspend fun nextPromptAt(): Long =
        read()[REVIEW_NEXT_AT_KEY] ?: run {
            // First prompt is scheduled 3 minutes from now
            val firstPromptAt = System.currentTimeMillis() + 180000L
            store.edit { prefs ->
                prefs[REVIEW_NEXT_AT_KEY] = firstPromptAt
            }
            firstPromptAt
        }

    /**
     * Overwrites any earlier time, including the first one set by nextPromptAt.
     */
    suspend fun snooze(): Preferences =
        store.edit { prefs ->
            // Postpone the next prompt by 3.5 days
            prefs[REVIEW_NEXT_AT_KEY] = System.currentTimeMillis() + 302400000L
        }

    private suspend fun read(): Preferences =
        store.data
            .catch { error ->
                if (error is IOException) {
                    // After a read failure, isDone reports false and nextPromptAt schedules a new
                    // first prompt.
                    emit(emptyPreferences())
                } else {
                    throw error
                }
            }
            .first()

    private companion object {
        val REVIEW_DONE_KEY = booleanPreferencesKey("review_done")
        val REVIEW_NEXT_AT_KEY = longPreferencesKey("review_next_at")
    }
}

package unnamed

import android.content.Context

/** Resume positions of played videos, by a stable key for each video. */
class PlaybackPositionStore(context: Context) {
    private val prefs = context.getSharedPreferences("playback_positions", Context.MODE_PRIVATE)

    /** Saves [position] of a video [duration] ms long under [key]. */
    fun save(key: String, position: Long, duration: Long) {
        prefs.edit().putLong(key, position).putLong("$key.duration", duration).apply()
    }

    /** The saved position of [key], or 0 when none is saved. */
    fun load(key: String): Long = prefs.getLong(key, 0L)

    fun clear(key: String) {
        prefs.edit().remove(key).remove("$key.duration").apply()
    }
}

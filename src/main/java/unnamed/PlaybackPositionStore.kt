package unnamed

import android.content.Context

/** Resume positions of played videos, by a stable key for each video. */
class PlaybackPositionStore(context: Context) {
    private val prefs = context.getSharedPreferences("playback_positions", Context.MODE_PRIVATE)

    /** Saves [position] of a video [duration] ms long under [key]. */
    fun save(key: String, position: Long, duration: Long) {
        prefs.edit().putLong(key, position).putLong("$key.duration", duration).apply()
    }

    fun clear(key: String) {
        prefs.edit().remove(key).remove("$key.duration").apply()
    }
}

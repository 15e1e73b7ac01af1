package unnamed

import android.os.Looper

// Thread id of the main looper, or -1 when it cannot be read.
object MainThread {
    /**
     * Read once, when the object is initialized; any exception yields -1 instead of propagating.
     */
    val id: Long = try { Looper.getMainLooper().thread.id } catch (e: Exception) { -1L }
}

/*
 * Counts references to bitmaps under the instance lock. adopt starts a bitmap at one, retain adds
 * one only for a tracked, unrecycled bitmap, and release subtracts one and removes the entry at
 * zero. Adopting a bitmap that is still tracked throws.
 */
package unnamed

import android.graphics.Bitmap
import java.util.IdentityHashMap

class BitmapRefCounter2 {
    @JvmField
    val refCounts = IdentityHashMap<Bitmap, Int>()

    @JvmField
    var enabled = true

    @Synchronized
    fun disable() {
        enabled = false
    }

    fun adopt(bitmap: Bitmap): Boolean {
        synchronized(this) {
            // Once disabled, bitmaps handed over are recycled instead of being tracked.
            if (!enabled || bitmap.isRecycled) {
                if (!bitmap.isRecycled) bitmap.recycle()
                return false
            }

            if (refCounts.containsKey(bitmap)) {
                throw IllegalStateException("The editor tried to adopt the same bitmap twice.")
            }

            refCounts[bitmap] = 1
            return true
        }
    }

    fun release(bitmap: Bitmap?) {
        if (bitmap == null) return

        synchronized(this) {
            val count = refCounts[bitmap] ?: return

            if (count > 1) {
                refCounts[bitmap] = count - 1
            } else {
                // Dropping the last reference removes the entry but does not recycle the bitmap.
                refCounts.remove(bitmap)
            }
        }
    }

    fun retain(bitmap: Bitmap): Boolean = synchronized(this) {
        val count = refCounts[bitmap] ?: return false

        if (bitmap.isRecycled) {
            refCounts.remove(bitmap)
            return false
        }

        refCounts[bitmap] = count + 1
        true
    }
}

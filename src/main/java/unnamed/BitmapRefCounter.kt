package unnamed

import android.graphics.Bitmap
import java.util.IdentityHashMap

/**
 * Reference counts for bitmaps an enhancer has adopted.
 * Once [disable]d, every [adopt] is refused and its bitmap recycled.
 */
public class BitmapRefCounter {
    /**
     * Keyed by identity, so distinct bitmaps with equal contents are counted separately. Each
     * stored count is at least 1.
     */
    private val adopted = IdentityHashMap<Bitmap, Int>()

    /** Whether [adopt] still accepts bitmaps. */
    private var enabled = true

    /**
     * Adopts [bitmap] with a single reference. Returns false (recycling it if needed) when
     * adoption is disabled or the bitmap is already recycled.
     */
    @Synchronized
    public fun adopt(bitmap: Bitmap): Boolean {
        // A refused bitmap is recycled here if it was not already, so the caller must not use it
        // after a false return.
        if (!enabled || bitmap.isRecycled) {
            if (!bitmap.isRecycled) bitmap.recycle()
            return false
        }
        // Adopting the same instance twice throws IllegalStateException rather than adding a
        // reference. Use retain for extra references.
        check(!adopted.containsKey(bitmap)) { "The enhancer tried to adopt the same bitmap twice." }
        adopted[bitmap] = 1
        return true
    }

    /** Drops one reference to an adopted bitmap; the last one removes it from the counter and recycles it. */
    @Synchronized
    public fun release(bitmap: Bitmap?) {
        if (bitmap == null) return
        // Releasing a bitmap that is not adopted does nothing.
        val refs = adopted[bitmap] ?: return
        if (refs > 1) {
            adopted[bitmap] = refs - 1
        } else {
            adopted.remove(bitmap)
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Takes an extra reference on [adoptedBitmap]. Returns false when it is not adopted, or
     * when it has been recycled, in which case it is also removed from the counter.
     */
    @Synchronized
    public fun retain(adoptedBitmap: Bitmap): Boolean {
        val refs = adopted[adoptedBitmap] ?: return false
        if (adoptedBitmap.isRecycled) {
            adopted.remove(adoptedBitmap)
            return false
        }
        adopted[adoptedBitmap] = refs + 1
        return true
    }

    /**
     * Makes every later [adopt] refuse its bitmap. Bitmaps adopted before stay counted until
     * their [release].
     */
    @Synchronized
    public fun disable() {
        enabled = false
    }
}

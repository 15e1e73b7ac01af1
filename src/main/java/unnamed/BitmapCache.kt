package unnamed

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

class BitmapCache(maxSizeBytes: Int) : LruCache<String, ImageBitmap>(maxSizeBytes) {
    // Approximates the entry size in bytes, assuming four bytes per pixel
    override fun sizeOf(key: String, value: ImageBitmap): Int {
        // A 192x192 bitmap counts as 147,456 bytes. The minimum of 1 keeps every entry weighted.
        return (value.width.toLong() * value.height.toLong() * 4L).coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    }
}

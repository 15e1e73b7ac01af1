/*
 * Caches bitmaps by string key, counting each entry as its kibibyte size, at least one.
 */
package unnamed

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(size: Int) : LruCache<String, Bitmap>(size) {
    override fun sizeOf(key: String, value: Bitmap) = maxOf(value.byteCount / 1024, 1)
}

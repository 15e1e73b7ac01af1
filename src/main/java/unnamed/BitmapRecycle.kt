package unnamed

import android.graphics.Bitmap

/** Frees the bitmap's pixels once it is no longer drawn into; a second call does nothing. */
internal fun Bitmap.recycleIfNeeded() {
    if (!isRecycled) recycle()
}

package unnamed

import android.graphics.Bitmap

/**
 * The pixels of the current source pair and the bitmap in-between frames are drawn into, all of
 * one size and reused for every frame of an export.
 */
class FrameBuffer(val width: Int, val height: Int) : AutoCloseable {
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val previousPixels = IntArray(width * height)
    val nextPixels = IntArray(width * height)
    val outputPixels = IntArray(width * height)

    /** Copies the pixels of the pair that following interpolations blend. */
    fun prepare(previous: Bitmap, next: Bitmap) {
        previous.getPixels(previousPixels, 0, width, 0, 0, width, height)
        next.getPixels(nextPixels, 0, width, 0, 0, width, height)
    }

    override fun close() {
        bitmap.recycleIfNeeded()
    }
}

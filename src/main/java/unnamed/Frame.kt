package unnamed

import android.graphics.Bitmap

/** A decoded source frame and its presentation time in microseconds. */
class Frame(val bitmap: Bitmap, val timeUs: Long)

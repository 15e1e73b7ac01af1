package unnamed

import android.graphics.Bitmap

/** A frame [SeekPreviewProvider] decoded for the seek position [positionMs]. */
data class PreviewFrame(val positionMs: Long, val bitmap: Bitmap)

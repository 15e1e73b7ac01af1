package unnamed

import android.graphics.Bitmap

/** An upright working bitmap and the full-resolution upright size of its file. */
data class LoadedBitmap(val bitmap: Bitmap, val baseWidth: Int, val baseHeight: Int)

package unnamed

import android.graphics.Bitmap

/** An enhanced image and the scale it was made at; its bitmap is counted by a [BitmapRefCounter]. */
data class EnhancedResult(val bitmap: Bitmap, val scale: UpscaleScale)

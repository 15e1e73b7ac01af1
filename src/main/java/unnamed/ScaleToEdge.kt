package unnamed

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

/** [bitmap] scaled down so that its longer edge is at most [edge] pixels; the same bitmap when it already fits. */
fun scaleToEdge(bitmap: Bitmap, edge: Int): Bitmap {
    val longer = max(bitmap.width, bitmap.height)
    if (longer <= edge || edge <= 0) return bitmap
    val scale = edge.toFloat() / longer
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).roundToInt().coerceAtLeast(1),
        (bitmap.height * scale).roundToInt().coerceAtLeast(1),
        true,
    )
}

package unnamed

import android.graphics.Bitmap

/**
 * Размер стороны рабочей копии картинки.
 */
private val LARGE_BITMAP_EDGE = 1440

/**
 * Готовит рабочую копию картинки для редактора.
 */
internal fun resizeLargeBitmap(bitmap: Bitmap): Bitmap =
    scaleToEdge(bitmap, LARGE_BITMAP_EDGE)

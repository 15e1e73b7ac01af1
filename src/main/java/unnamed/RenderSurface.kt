package unnamed

import android.graphics.Bitmap
import android.graphics.Matrix

/** Where a [PageSource] draws a page: the bitmap and the matrix from page units onto it. */
class RenderSurface(val bitmap: Bitmap, val matrix: Matrix)

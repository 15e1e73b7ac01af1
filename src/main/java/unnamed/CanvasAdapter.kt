/*
 * Adapts a DrawingContext to CanvasTransform by forwarding each operation to the context's canvas.
 * Sizes and pivots travel as Longs holding two Float bit patterns: x or width in the high 32 bits,
 * y or height in the low 32. The adapter keeps no state of its own, and size reads target.size
 * live, so an inset changes what later size, toSize and inset calls see.
 */
package unnamed

import androidx.core.util.Preconditions

internal fun DrawingContext.wrapCanvas(): CanvasTransform = createCanvasAdapter(target = this)

private fun createCanvasAdapter(target: DrawingContext): CanvasTransform {
    return object : CanvasTransform {
        override val size: Long get() = target.size
        override fun toSize(): Long = DefaultLayerSettings.fromSize(size)
        override fun transform(matrix: FloatArray) = target.canvas.concat(matrix)
        override fun translate(left: Float, top: Float) = target.canvas.translate(left, top)
        /**
         * Scales about the pivot by moving the origin to it, scaling, then moving back, so the
         * pivot point stays fixed; rotate below handles its pivot the same way.
         */
        override fun scale(scaleX: Float, scaleY: Float, pivot: Long) {
            val canvas = target.canvas
            val cx = Float.fromBits((pivot shr 32).toInt())
            val cy = Float.fromBits((pivot and 0xFFFFFFFFL).toInt())
            canvas.translate(cx, cy)
            canvas.scale(scaleX, scaleY)
            canvas.translate(-cx, -cy)
        }

        override fun rotate(degrees: Float, pivot: Long) {
            val canvas = target.canvas
            val cx = Float.fromBits((pivot shr 32).toInt())
            val cy = Float.fromBits((pivot and 0xFFFFFFFFL).toInt())
            canvas.translate(cx, cy)
            canvas.rotate(degrees)
            canvas.translate(-cx, -cy)
        }

        override fun inset(left: Float, top: Float, right: Float, bottom: Float) {
            val canvas = target.canvas
            // Shrinks the stored size by the inset amounts, e.g. size 100×50 with inset(10, 5, 10,
            // 5) gives 80×40 and moves the origin to (10, 5); a negative or NaN result fails the
            // check below before target.size is written.
            val w = Float.fromBits((size shr 32).toInt()) - (left + right)
            val h = Float.fromBits((size and 0xFFFFFFFFL).toInt()) - (top + bottom)
            val newSize = PackedSize.of(w.toRawBits().toLong() shl 32 or (h.toRawBits().toLong() and 0xFFFFFFFFL))
            if (!(Float.fromBits((newSize shr 32).toInt()) >= 0f &&
                    Float.fromBits((newSize and 0xFFFFFFFFL).toInt()) >= 0f)
            ) {
                Preconditions.fail("Width and height must be greater than or equal to zero")
            }
            target.size = newSize
            canvas.translate(left, top)
        }

        override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: Int) =
            target.canvas.clipRect(left, top, right, bottom, clipOp)

        override fun clipPath(path: GraphicsPath, clipOp: Int) =
            target.canvas.clipPath(path, clipOp)
    }
}

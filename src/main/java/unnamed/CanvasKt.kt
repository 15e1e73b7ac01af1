package unnamed

import android.graphics.Canvas

/**
 * The same Canvas instance is returned to every caller of getSharedCanvas.
 */
private val sharedCanvas = Canvas()

/** Makes a canvas that draws into the given image. */
fun fromImage(image: SizedSurface): Canvas2 = CanvasWrapper().apply { canvas = android.graphics.Canvas(image.asBitmap()) }

/** Wraps an Android canvas. */
fun fromCanvas(c: android.graphics.Canvas): Canvas2 = CanvasWrapper().apply { canvas = c }

fun getSharedCanvas(): android.graphics.Canvas {
    return sharedCanvas
}

fun toNativeCanvas(nativeCanvas: Canvas2): android.graphics.Canvas {
    // Works only on CanvasWrapper. Any other Canvas2 throws ClassCastException.
    return (nativeCanvas as CanvasWrapper).canvas
}

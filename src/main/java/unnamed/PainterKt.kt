/*
 * Turns a Renderable into a Compose Painter based on its kind. Bitmaps become ImageBitmap
 * painters, drawables are converted and mutated, and every other kind is wrapped in
 * RenderablePainter. It also exposes Canvas2 as a platform Canvas.
 */
package unnamed

import androidx.compose.ui.graphics.ImageBitmapKt
import androidx.compose.ui.graphics.painter.Painter

import android.content.Context
import android.graphics.Canvas

/**
 * mutate gives the painter its own drawable state, so changes made while painting don't reach
 * other drawables that share its constant state.
 */
fun Renderable.toPainter(
    context: Context,
    filterQuality: Int = DrawScope2.defaultFilterQuality,
): Painter = when (this) {
    is BitmapRenderable -> BitmapPainters.create(
        image = ImageBitmapKt.asImageBitmap(bitmap),
        filterQuality = filterQuality,
    )
    is DrawableRenderable -> DrawableBackedPainter(
        drawable = RenderableDrawables.asDrawable(this, context.getResources())
            .mutate(),
    )
    else -> RenderablePainter(
        renderable = this,
    )
}

fun Canvas2.toCanvas(): Canvas {
    return toNativeCanvas(this)
}

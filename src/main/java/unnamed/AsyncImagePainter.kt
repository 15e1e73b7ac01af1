package unnamed

import coil3.ImageLoader
import coil3.compose.AsyncImagePainter

import android.os.Trace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale

/**
 * Return an [AsyncImagePainter] for the provided [model] and [imageLoader].
 *
 * @param transform A callback to transform a new [AsyncImagePainter.State] before it's applied to the
 *  [AsyncImagePainter].
 * @param onState Called when the state of this painter changes.
 * @param contentScale Scale handed to the painter.
 * @param filterQuality Sampling algorithm applied to a bitmap when it is scaled and drawn into the
 *  destination.
 */
@Composable
fun rememberAsyncImagePainter(
    model: Any?,
    imageLoader: ImageLoader,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
): AsyncImagePainter {
    // LocalContext is read here, so the input carries the context of the calling composition.
    return rememberAsyncImagePainterInternal(
        input = AsyncImageInput(
            model = model,
            context = LocalContext.current,
            imageLoader = imageLoader,
        ),
        transform = transform,
        onState = onState,
        contentScale = contentScale,
        filterQuality = filterQuality,
    )
}

@Composable
internal fun rememberAsyncImagePainterInternal(
    input: AsyncImageInput,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State,
    onState: ((AsyncImagePainter.State) -> Unit)?,
    contentScale: ContentScale,
    filterQuality: FilterQuality,
): AsyncImagePainter {
    val traceName = "rememberAsyncImagePainter"
    // The finally block ends the section even when requestOf or validateRequest throws, keeping
    // trace sections balanced.
    Trace.beginSection(traceName)
    try {
        val request = requestOf(input.model)
        validateRequest(request)
        val painterInput = AsyncImagePainter.Input(input.imageLoader, request, input.context)
        // Remembered without keys, the painter is created once for this call site. Later arguments
        // reach it through the assignments below on each recomposition, not through a new painter.
        val painter = remember { AsyncImagePainter(painterInput) }
        // The scope is tied to this composition and is cancelled when the call leaves it.
        painter.scope = rememberCoroutineScope { gj6.b }
        painter.transform = transform
        painter.onStateChange = onState
        painter.contentScale = contentScale
        painter.filterQuality = filterQuality
        painter.previewHandler = previewHandler()
        painter.request = painterInput
        return painter
    } finally {
        Trace.endSection()
    }
}

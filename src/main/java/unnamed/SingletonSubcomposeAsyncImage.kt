/*
 * Supplies an image loader from the current Android context and renders through the
 * SubcomposeAsyncImage overload that takes a loader, passing every other argument through
 * unchanged. Callers get the same loading, success and error slots and callbacks without building
 * or holding a loader themselves. With all three slot lambdas left null, the overload being called
 * decides what is drawn in each state.
 */
package unnamed

import coil3.SingletonImageLoader
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.platform.LocalContext

/**
 * A composable that asynchronously loads and subcomposes an image using the provided [model].
 */
@Composable
@NonRestartableComposable
fun SubcomposeAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    loading: (@Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit)? = null,
    success: (@Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit)? = null,
    error: (@Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit)? = null,
    onLoading: ((AsyncImagePainter.State.Loading) -> Unit)? = null,
    onSuccess: ((AsyncImagePainter.State.Success) -> Unit)? = null,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
    alignment: Alignment = Alignment.e,
    contentScale: vg4 = vg4.c(),
    alpha: Float = DefaultAlpha,
    colorFilter: hv2? = null,
    filterQuality: Int = wy5.m.b(),
    clipToBounds: Boolean = true,
) {
    // This reads a composition local, so it only works during composition, and the loader follows
    // whatever context the surrounding composition provides.
    val imageLoader = SingletonImageLoader.get(LocalContext.current)
    // The arguments are passed by name, so the same values reach the matching parameters of the
    // loader-taking overload even if its parameter order differs.
    SubcomposeAsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        transform = transform,
        loading = loading,
        success = success,
        error = error,
        onLoading = onLoading,
        onSuccess = onSuccess,
        onError = onError,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = filterQuality,
        clipToBounds = clipToBounds,
    )
}

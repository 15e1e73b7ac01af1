/*
 * Runs the request on the given Coil ImageLoader and wraps the result as a preview state. A
 * success gets a painter of its image; an error gets a painter only when the error result carries
 * an image.
 */
package unnamed

import coil3.ImageLoader
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult

/**
 * The default [ImagePreviewHandler] class that just forwards the [ImageRequest]
 * and handles the [ImageResult].
 */
public object DefaultImagePreviewHandler : ImagePreviewHandler {
    override suspend fun handle(
        imageLoader: ImageLoader,
        request: ImageRequest,
    ): ImagePreviewState? =
        when (val result = imageLoader.execute(request)) {
            is SuccessResult -> ImagePreviewState.Success(toPainter(result.image, request.context), result)
            is ErrorResult -> ImagePreviewState.Error(result.image?.let { toPainter(it, request.context) }, result)
            else -> throw NoWhenBranchMatchedException()
        }
}

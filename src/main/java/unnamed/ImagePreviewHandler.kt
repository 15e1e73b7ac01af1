package unnamed

import coil3.ImageLoader
import coil3.request.ImageRequest

/**
 * Produces the [ImagePreviewState] for an [ImageRequest].
 */
public interface ImagePreviewHandler {
    /**
     * The return type allows null, but the default handler never returns it.
     */
    public suspend fun handle(
        imageLoader: ImageLoader,
        request: ImageRequest,
    ): ImagePreviewState?

    public companion object {
        /** The default implementation that just forwards the [ImageRequest] and handles the [ImageResult]. */
        @JvmField
        public val defaultHandler: ImagePreviewHandler = DefaultImagePreviewHandler
    }
}

package unnamed

import coil3.decode.ImageSource

/**
 * Contract for an image source to return the backing bitmap
 */
@ExperimentalApi
interface ImageSource2 : ImageSource {
    /**
     * Access the backing bitmap
     */
    val bitmap: PlatformBitmap
}

package unnamed

/**
 * The result of fetching an image.
 */
data class ImageFetchResult(
    val image: xb9,
    val isSampled: Boolean,
    val dataSource: nw4,
) : d67

package unnamed

/** The formats the image tools save in. */
enum class ImageFormat {
    PNG,
    JPG,
    WEBP,
    BMP,
}

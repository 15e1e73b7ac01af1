package unnamed

/** The EXIF values the image viewer's info sheet shows; each is null when the photo lacks it. */
data class ExifData(
    val dimensions: String?,
    val make: String?,
    val model: String?,
    val taken: String?,
    val shutter: String?,
    val iso: String?,
    val aperture: String?,
    val focalLength: String?,
    val latitude: Double?,
    val longitude: Double?,
)

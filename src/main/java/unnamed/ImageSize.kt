package unnamed

/** Longest edge a batch compress scales images down to; 0 keeps the size. */
enum class ImageSize(val label: String, val maxDimension: Int) {
    ORIGINAL("Original", 0),
    LARGE("2048 px", 2048),
    MEDIUM("1280 px", 1280),
    SMALL("800 px", 800),
}

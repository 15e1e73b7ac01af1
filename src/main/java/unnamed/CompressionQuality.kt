package unnamed

/**
 * Photo quality of the PDF compressor: images are scaled down to [maxEdgePx] on their long edge
 * and re-encoded as JPEG at [quality] (0..100).
 */
enum class CompressionQuality(
    val label: String,
    val description: String,
    val maxEdgePx: Int,
    val quality: Int,
) {
    HIGH("High", "Photos stay sharp; the file shrinks a little.", 2400, 85),
    BALANCED("Balanced", "Good photos at a much smaller size.", 1600, 70),
    SMALL("Smallest", "Smallest file; photos get softer.", 1000, 50),
}

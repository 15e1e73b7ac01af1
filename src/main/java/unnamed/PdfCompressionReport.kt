/*
 * Holds the outcome of a PDF compression run: byte sizes before and after, and counts of images
 * found, recompressed and skipped. The derived values are recomputed on each call. equals,
 * hashCode and toString cover all five fields, giving value semantics.
 */
package unnamed

class PdfCompressionReport(
    originalBytes: Long,
    resultBytes: Long,
    imagesFound: Int,
    imagesRecompressed: Int,
    imagesSkipped: Int
) {

    val imagesFound: Int

    val imagesRecompressed: Int

    val imagesSkipped: Int

    val originalBytes: Long

    val resultBytes: Long

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is PdfCompressionReport -> false
        originalBytes != other.originalBytes -> false
        resultBytes != other.resultBytes -> false
        imagesFound != other.imagesFound -> false
        imagesRecompressed != other.imagesRecompressed -> false
        imagesSkipped != other.imagesSkipped -> false
        else -> true
    }

    /**
     * Clamped at zero, so a file that grew reports no savings rather than a negative number.
     */
    fun getSavedBytes() = (originalBytes - resultBytes).coerceAtLeast(0L)

    /**
     * Integer division truncates. For example, 1000 bytes shrunk to 667 saves 333 and gives 33. A
     * non-positive original size yields 0, which avoids dividing by zero.
     */
    fun getReductionPercent() =
        if (originalBytes <= 0L)
            0
        else
            (getSavedBytes() * 100L / originalBytes).toInt()

    /**
     * A zero result size counts as not reduced, even though it is below the original.
     */
    val isReduced get() = resultBytes > 0L && resultBytes < originalBytes

    override fun hashCode(): Int {
        var result = originalBytes.hashCode()
        result = 31 * result + resultBytes.hashCode()
        result = 31 * result + imagesFound.hashCode()
        result = 31 * result + imagesRecompressed.hashCode()
        result = 31 * result + imagesSkipped.hashCode()
        return result
    }

    override fun toString() = "PdfCompressionReport(" +
            "originalBytes=$originalBytes, " +
            "resultBytes=$resultBytes, " +
            "imagesFound=$imagesFound, " +
            "imagesRecompressed=$imagesRecompressed, " +
            "imagesSkipped=$imagesSkipped" +
            ")"

    /**
     * Copies the constructor parameters into the read-only properties declared above.
     */
    init {
        this.originalBytes = originalBytes
        this.resultBytes = resultBytes
        this.imagesFound = imagesFound
        this.imagesRecompressed = imagesRecompressed
        this.imagesSkipped = imagesSkipped
    }
}

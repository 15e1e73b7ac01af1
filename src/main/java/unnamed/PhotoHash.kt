package unnamed

/**
 * What the cleanup scanner learned from a photo: its 64-bit perceptual [hash], its sharpness
 * [score] (null for a low-contrast image), its size, and whether the analysis succeeded.
 */
data class PhotoHash(
    val hash: Long?,
    val score: Double?,
    val width: Int,
    val height: Int,
    val valid: Boolean,
) {
    companion object {
        /** Cached for a file that could not be analysed, so it is not decoded again. */
        val INVALID = PhotoHash(hash = null, score = null, width = 0, height = 0, valid = false)
    }
}

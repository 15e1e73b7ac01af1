package unnamed

/**
 * For example, 50 of 200 bytes gives 0.25, and 300 of 200 clamps to 1.
 */
data class CryptoProgress(
    val bytesDone: Long,
    val bytesTotal: Long,
) {
    /** Fraction in `0f..1f`, clamped. A non-positive total ⇒ `0f`. */
    val fraction: Float
        get() = if (bytesTotal <= 0L) 0f else (bytesDone.toDouble() / bytesTotal.toDouble()).toFloat().coerceIn(0f, 1f)
}

/*
 * Derives a clamped used fraction, the free bytes and a truncated percentage from used and total
 * byte counts.
 */
package unnamed

internal data class StorageStats(val used: Long, val total: Long) {
    val usedFraction: Float
        get() =
                if (total > 0L) {
                    (used.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                } else {
                    // A zero or negative total reports 0.
                    0f
                }

    val freeBytes: Long
        get() = (total - used).coerceAtLeast(0L)

    val usedPercent: Int
        get() = (usedFraction * 100f).toInt()
}

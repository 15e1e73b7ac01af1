package unnamed

/** Used and total bytes of the device storage, as the storage widget shows them. */
data class StorageInfo(val usedBytes: Long, val totalBytes: Long) {
    val freeBytes: Long get() = (totalBytes - usedBytes).coerceAtLeast(0L)
    val usedFraction: Float get() = if (totalBytes > 0) (usedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    val usedPercent: Int get() = (usedFraction * 100f).toInt()
}

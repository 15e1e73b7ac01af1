package unnamed

/** Size buckets of the search filter: files at least [minimumBytes] large; ANY has no minimum. */
enum class SizeFilter(val label: String, val minimumBytes: Long?) {
    ANY("Any", null),
    OVER_1_MB("> 1 MB", 1L shl 20),
    OVER_10_MB("> 10 MB", 10L shl 20),
    OVER_100_MB("> 100 MB", 100L shl 20),
    OVER_1_GB("> 1 GB", 1L shl 30),
}

package unnamed

/** A file a plan left alone, and why. */
data class SkippedItem(val path: String, val reason: SkipReason)

package unnamed

/** Progress of saving several picked Drive files: how many are done of the total. */
data class DriveThumbnail(val current: Int, val total: Int)

package unnamed

/** One file of a [FolderPlan]: its path relative to the source folder and its size in bytes. */
data class PlannedFile(val relativePath: String, val size: Long)

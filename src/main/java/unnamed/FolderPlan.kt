package unnamed

/**
 * What a folder mirror would do ([FolderMirrorPlan]): files to copy (missing in the target), to
 * update (changed), conflicts left alone (the target is newer, or a folder stands in the way), the
 * target's extra files (absolute paths) and how many files are already the same.
 */
data class FolderPlan(
    val sourceDir: String,
    val targetDir: String,
    val toCopy: List<PlannedFile>,
    val toUpdate: List<PlannedFile>,
    val toOverwrite: List<PlannedFile>,
    val toDelete: List<String>,
    val unchanged: Int,
) {
    /** Bytes that a run copies: the new and the changed files. */
    val bytesToCopy: Long get() = (toCopy + toUpdate).sumOf { it.size }
}

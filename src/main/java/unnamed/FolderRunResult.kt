package unnamed

/**
 * Outcome of [FolderMirrorRun]: files copied, extras the check found still present, files that
 * failed to copy, and the target paths written.
 */
data class FolderRunResult(
    val copied: Int,
    val verifyFailed: Int,
    val failed: Int,
    val copiedTargetPaths: List<String>,
)

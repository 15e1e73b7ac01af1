package unnamed

/**
 * One progress report of [MotionVideoInterpolator.export]: [percent] runs from 0 to 100, [index]
 * is the number of output frames written so far out of [total], [remainingMs] is null while no
 * estimate can be made.
 */
data class FrameProgress(
    val percent: Int,
    val label: String,
    val index: Int,
    val total: Int,
    val elapsedMs: Long,
    val remainingMs: Long?,
)

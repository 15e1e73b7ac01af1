package unnamed

/**
 * As a data class, its equality and copy cover all six fields.
 */
data class MotionVideoResult(
    val outputWidth: Int,
    val outputHeight: Int,
    val outputFrames: Int,
    val targetFps: Int,
    val slowMotionFactor: Int,
    val audioPreserved: Boolean,
)

/*
 * Immutable record of an output video's size, frame count, frame rate, slow-motion factor and
 * audio flag.
 */
package unnamed

data class MotionVideoResult(
    val width: Int,
    val height: Int,
    val outputFrameCount: Int,
    val fps: Int,
    val slowMotionFactor: Int,
    val containsAudio: Boolean,
)

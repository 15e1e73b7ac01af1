package unnamed

/**
 * The timing and tracks of a source video, as [MotionVideoInterpolator.readVideoInfo] reads them.
 * [width] and [height] are the coded size; [displayWidth] and [displayHeight] apply the rotation.
 */
data class InspectedVideo(
    val durationUs: Long,
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val frameRate: Float,
    val videoMime: String,
    val hasAudio: Boolean,
    val hasAacAudio: Boolean,
) {
    private val sideways: Boolean
        get() = rotationDegrees == 90 || rotationDegrees == 270

    val displayWidth: Int
        get() = if (sideways) height else width

    val displayHeight: Int
        get() = if (sideways) width else height
}

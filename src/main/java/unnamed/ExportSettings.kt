package unnamed

/**
 * What a slow-motion export asks for: the output frame rate and how many times longer the clip
 * plays, e.g. 30 fps with factor 4 turns one second of source into four seconds of output.
 */
data class ExportSettings(
    val fps: Int = 30,
    val slowMotionFactor: Int = 4,
)

package unnamed

/** The output [MotionVideoInterpolator.planExportFor] settles on for one export. */
data class ExportPlan(
    val width: Int,
    val height: Int,
    val frameCount: Int,
    val bitrate: Int,
    val preserveAacAudio: Boolean,
)

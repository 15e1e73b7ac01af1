package unnamed

/**
 * What audio to text made of a recording: the text, the length of audio it covers, whether the
 * recording was longer than the part transcribed, and how many 30-second sections gave no speech.
 */
data class Transcript(
    val text: String,
    val durationSeconds: Double,
    val truncated: Boolean,
    val skippedSections: Int,
)

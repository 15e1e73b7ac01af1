/*
 * Immutable voice input snapshot that starts idle with a prompt message, zero elapsed time and
 * level, and no transcript.
 */
package unnamed

data class WhisperVoiceState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val message: String = "Tap the microphone to speak a short search query.",
    val elapsedMillis: Long = 0L,
    val level: Float = 0f,
    val transcript: String? = null
)

package unnamed

/** The steps of one voice search: idle, recording, transcribing, then a result or an error. */
enum class VoicePhase { IDLE, LISTENING, TRANSCRIBING, RESULT, ERROR, STOPPING }

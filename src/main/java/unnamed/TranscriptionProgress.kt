package unnamed

/** Progress of a transcription: [window] (from 1) of [windowCount] 30-second windows. */
data class TranscriptionProgress(val window: Int, val windowCount: Int)

package unnamed

/**
 * Zero-argument callback that calls the engine's stopAndTranscribe each time it runs.
 */
class StopTranscribeRef(
    private val receiver: WhisperVoiceSearchEngine,
) : () -> Unit {
    override fun invoke() {
        receiver.stopAndTranscribe()
    }
}

package unnamed

import com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine

/**
 * Zero-argument callback that ends the voice query's capture each time it runs; the engine then
 * transcribes the clip captured so far (its stopCapture).
 */
class StopTranscribeRef(
    private val receiver: WhisperVoiceSearchEngine,
) : () -> Unit {
    override fun invoke() {
        receiver.stopCapture()
    }
}

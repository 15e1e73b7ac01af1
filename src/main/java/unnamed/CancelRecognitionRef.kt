/*
 * Zero-argument callback that calls cancel on the held engine each run.
 */
package unnamed

import com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine

class CancelRecognitionRef(
    private val receiver: WhisperVoiceSearchEngine,
) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}

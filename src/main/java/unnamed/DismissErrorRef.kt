package unnamed

import com.elmedor.fylofilemanager.data.audio.WhisperVoiceSearchEngine

/**
 * Zero-argument callback that calls the engine's clearError; it holds no other state.
 */
class DismissErrorRef(
    private val receiver: WhisperVoiceSearchEngine,
) : () -> Unit {
    override fun invoke() {
        receiver.clearError()
    }
}

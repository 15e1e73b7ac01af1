package unnamed

/**
 * Zero-argument callback that calls the engine's dismissError; it holds no other state.
 */
class DismissErrorRef(
    private val receiver: WhisperVoiceSearchEngine,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissError()
    }
}

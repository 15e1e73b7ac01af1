package unnamed

internal class ClearDataCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        // A running transcription is stopped first, then its sessions released, then the pack re-verified.
        container.whisperTranscriber.cancel()

        container.whisperTranscriber.release()
        container.smallThumbnailer.verifyIntegrity()
    }
}

package unnamed

/**
 * Same clearing order as ClearDataCoroutine, but ends by uninstalling the pack.
 */
internal class ClearDataAltCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        container.whisperTranscriber.cancel()

        container.whisperTranscriber.release()
        container.smallThumbnailer.uninstall()
    }
}

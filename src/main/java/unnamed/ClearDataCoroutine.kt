package unnamed

internal class ClearDataCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        // Shares are cleared first, then all files, then thumbnails are re-verified.
        container.fileSharer.clearShares()

        container.fileSharer.clearAll()
        container.smallThumbnailer.verifyIntegrity()
    }
}

package unnamed

/**
 * Same clearing order as ClearDataCoroutine, but ends with ensureInstalled.
 */
internal class ClearDataAltCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        container.fileSharer.clearShares()

        container.fileSharer.clearAll()
        container.smallThumbnailer.ensureInstalled()
    }
}

/*
 * Suspending action storing the entry's path as the last folder setting.
 */
package unnamed

class OpenItemCoroutine(
    private val appContainer: AppContainer,
    private val entry: FileEntry
) {
    suspend operator fun invoke() {
        appContainer.appSettings.saveLastFolder(entry.path)
    }
}

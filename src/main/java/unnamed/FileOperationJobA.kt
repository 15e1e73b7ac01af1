/*
 * Suspending job that passes the entry's path to clearRecent on the app settings.
 */
package unnamed

private class FileOperationJobA(
    private val appContainer: AppContainer,
    private val entry: FileEntry,
) {
    suspend fun run() {
        appContainer.getAppSettings().clearRecent(entry.path)
    }
}

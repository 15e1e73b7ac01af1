/*
 * Suspending job that asks the remote browser to unlock the entry's path.
 */
package unnamed

private class FileOperationJobB(
    private val appContainer: AppContainer,
    private val entry: FileEntry,
) {
    suspend fun run() {
        appContainer.getRemoteBrowser().unlock(entry.path)
    }
}

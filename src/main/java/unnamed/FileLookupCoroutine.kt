/*
 * Looks up a file through the repository by query and calls onFound only when a match comes back.
 * A null result does nothing.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.FileLookupCoroutine(
    appContainer: AppContainer,
    query: String,
    onFound: (FileEntry) -> Unit,
) {
    val entry =
        appContainer.getFileRepository().findFile(query)
    if (entry != null) onFound(entry)
}

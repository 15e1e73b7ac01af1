/*
 * Resolves the entry through fileRepository.documentLocalEntry and returns the original entry
 * unchanged when that lookup gives null.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

private class LocalFileLoaderB(
    private val container: AppContainer,
    private val entry: FileEntry,
) : suspend (CoroutineScope) -> FileEntry {
    override suspend fun invoke(scope: CoroutineScope): FileEntry = container.fileRepository.documentLocalEntry(entry) ?: entry
}

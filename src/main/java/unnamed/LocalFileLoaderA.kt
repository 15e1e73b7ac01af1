/*
 * Resolves the entry through fileRepository.elevatedLocalEntry and returns the original entry
 * unchanged when that lookup gives null.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

private class LocalFileLoaderA(
    private val container: AppContainer,
    private val entry: FileEntry,
) : suspend (CoroutineScope) -> FileEntry {
    override suspend fun invoke(scope: CoroutineScope): FileEntry = container.fileRepository.elevatedLocalEntry(entry) ?: entry
}

/*
 * Suspend lambda object that returns whatever FileItem the repository's ensureLocal yields for the
 * given item.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class LocalCopyCoroutine(
    private val container: AppContainer,
    private val item: FileItem,
) : suspend (CoroutineScope) -> FileItem {
    override suspend fun invoke(p1: CoroutineScope): FileItem {
        return container.fileRepository.ensureLocal(item)
    }
}

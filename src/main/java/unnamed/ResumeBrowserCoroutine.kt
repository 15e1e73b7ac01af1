/*
 * Suspend lambda object that passes a stored path to the container's path handler, ignoring its
 * scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ResumeBrowserCoroutine(
    private val container: AppContainer,
    private val path: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        container.pathHandler.handle(path)
    }
}

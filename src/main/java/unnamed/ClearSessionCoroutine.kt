package unnamed

import kotlinx.coroutines.CoroutineScope

internal class ClearSessionCoroutine(
    private val container: AppContainer,
    private val tabId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Selects tabId on tabRepository; tabId is fixed when this is built.
        container.tabRepository.selectTab(tabId)
    }
}

/*
 * Suspend callback that ignores its scope and switches the dual-pane preference off.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ConfigRefreshTask(private val appContainer: AppContainer) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        appContainer.preferences.setDualPane(false)
    }
}

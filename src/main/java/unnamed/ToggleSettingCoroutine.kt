/*
 * Writes the enabled flag to preferences.setDualPane when run; the value is fixed at construction,
 * not at invocation.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal class ToggleSettingCoroutine(
    private val container: AppContainer,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        container.preferences.setDualPane(enabled)
    }
}

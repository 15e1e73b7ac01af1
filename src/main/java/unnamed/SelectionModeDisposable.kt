/*
 * Disposal result that sets the shared selection active flag back to false when its effect is
 * disposed.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

private class SelectionModeDisposable(
    private val appContainer: AppContainer,
) : DisposableEffectResult {
    override fun dispose() {
        appContainer.selection.active.value = false
    }
}

/*
 * When disposed, sets the screen state's active flag back to false, so the flag is cleared once
 * the effect leaves composition.
 */
package unnamed

import androidx.compose.runtime.DisposableEffectResult

private class FlagResetEffect(
    private val appContainer: AppContainer,
) : DisposableEffectResult {
    override fun dispose() {
        appContainer.getScreenState().getActiveFlag().value = false
    }
}

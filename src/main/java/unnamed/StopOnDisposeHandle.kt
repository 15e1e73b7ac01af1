package unnamed

import androidx.compose.runtime.DisposableEffectResult

/** Disposable handle that stops the chat engine when disposed. */
private class StopOnDisposeHandle(
    private val container: AppContainer,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, stopping the chat.
     */
    override fun dispose() = container.chatService.stopWork()
}

package unnamed

/**
 * Resets the chat runtime, then stores the chosen model as the active chat
 * model.
 */
internal class PdfChatSendSuspend(
    private val container: AppContainer,
    private val modelOption: ModelOption,
) {
    suspend fun run() {
        // The runtime is reset before the new model id is stored.
        container.chatService.resetRuntimeAfterStop()
        container.preferences.setChatModelId(modelOption.id)
    }
}

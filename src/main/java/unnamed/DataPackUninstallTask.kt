/*
 * Resets the chat runtime first, then uninstalls the qwenDataPack, suspending throughout.
 */
package unnamed

internal suspend fun uninstallDataPack(container: AppContainer) {
    container.chatService.resetRuntimeAfterStop()
    container.qwenDataPack.uninstall()
}

/*
 * Resets the chat runtime first, then verifies the qwenDataPack's installed files.
 */
package unnamed

internal suspend fun verifyDataPackFiles(container: AppContainer) {
    container.chatService.resetRuntimeAfterStop()
    container.qwenDataPack.verifyInstalledFiles()
}

/*
 * Resets the chat runtime first, then verifies the qwenSmallPack's installed files.
 */
package unnamed

internal suspend fun verifySmallPackFiles(container: AppContainer) {
    container.chatService.resetRuntimeAfterStop()
    container.qwenSmallPack.verifyInstalledFiles()
}

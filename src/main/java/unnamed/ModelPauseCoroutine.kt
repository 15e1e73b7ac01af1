/*
 * Resets the container's HTTP client, then uninstalls through the scanner.
 */
package unnamed

suspend fun modelPauseCoroutine(c: AppContainer) {
    c.httpClient.reset()
    c.networkScanner.uninstall()
}

/*
 * Resets the container's HTTP client before verifying the scanner install.
 */
package unnamed

suspend fun modelInstallCoroutine(c: AppContainer) {
    c.httpClient.reset()
    c.networkScanner.verifyInstall()
}

/*
 * Turns the MOBILE_SAM feature off, cancels and resets the segmenter, then uninstalls through the
 * integrity verifier.
 */
package unnamed

internal class MobileSamDisableCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        container.connectionMonitor.setFeatureEnabled(ModelId.MOBILE_SAM, false)
        container.segmenter.cancelRun()
        container.segmenter.reset()
        container.integrityVerifier.uninstall()
    }
}

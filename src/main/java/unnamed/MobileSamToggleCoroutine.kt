/*
 * Restarts MOBILE_SAM segmentation: saves whether the feature was on, switches it off, cancels and
 * resets the segmenter, then re-verifies the installed files.
 */
package unnamed

internal class MobileSamToggleCoroutine(private val container: AppContainer) {
    suspend fun invoke() {
        var wasEnabled = container.connectionMonitor.settings.isEnabled(ModelId.MOBILE_SAM)

        // kill any running segmentation first
        container.connectionMonitor.setFeatureEnabled(ModelId.MOBILE_SAM, false)
        container.segmenter.cancelRun()

        container.segmenter.reset()
        val verified = container.integrityVerifier.verifyInstalledFiles()

        // Both must hold to switch it back on; a failed check leaves the feature off even if it
        // was on before.
        if (verified && wasEnabled) {
            container.connectionMonitor.setFeatureEnabled(ModelId.MOBILE_SAM, true)
        }
    }
}

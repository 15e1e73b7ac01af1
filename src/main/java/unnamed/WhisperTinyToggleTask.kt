package unnamed

/**
 * Re-checks the Whisper Tiny plugin with it switched off, restoring it only if it was on before.
 */
internal suspend fun reverifyWhisperTiny(container: AppContainer) {
    // Read the state before disabling, or the earlier state would be lost.
    val snapshot = container.connectionMonitor.settings
    val wasEnabled = snapshot.isEnabled(ModelId.WHISPER_TINY)
    container.connectionMonitor.setFeatureEnabled(ModelId.WHISPER_TINY, false)
    container.voiceSearch.cancel()
    container.voiceSearch.reset()
    // Re-enable only if it was on before and the check passed
    if (container.thumbnailer.verifyIntegrity() && wasEnabled) container.connectionMonitor.setFeatureEnabled(ModelId.WHISPER_TINY, true)
}

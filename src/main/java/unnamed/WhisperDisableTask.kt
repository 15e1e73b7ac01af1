package unnamed

/**
 * Switches Whisper Tiny off, stops voice search, resets it, and uninstalls the pack last.
 */
internal suspend fun disableWhisperTinyAndInstall(container: AppContainer) {
    container.connectionMonitor.setFeatureEnabled(ModelId.WHISPER_TINY, false)
    container.voiceSearch.cancel()
    container.voiceSearch.reset()
    // Runs only after the plugin is off and playback has stopped.
    container.thumbnailer.uninstall()
}

package unnamed

/**
 * Switches Whisper Tiny off, stops media, resets routing, and installs last.
 */
internal suspend fun disableWhisperTinyAndInstall(container: AppContainer) {
    container.connectionMonitor.setFeatureEnabled(PluginAction.WHISPER_TINY, false)
    container.mediaSession.stop()
    container.agentRouter.reset()
    // Runs only after the plugin is off and playback has stopped.
    container.thumbnailer.ensureInstalled()
}
